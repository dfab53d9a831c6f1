/*
 * Opens the section that a deep-link URI names, or reports an unsupported-link error through the
 * notifier.
 */
package com.allavel.launcher.ui.shell

import com.allavel.launcher.core.AppServices
import com.allavel.launcher.i18n.CommonStrings
import com.allavel.launcher.i18n.UiText
import java.net.URI

suspend fun openDeepLink(uri: URI, navigator: Navigator, services: AppServices) {
    // Slashes at both ends are dropped, so a path of /library/ selects feature id library.
    val target = uri.path.trim('/')
    val feature = navigator.feature(target)
    if (feature != null && feature.isShown(services.settings.current)) {
        navigator.selectSection(target)
    } else {
        services.notifier.error(UiText.of(CommonStrings.unsupportedLink, uri.toString()))
    }
}
