package com.allavel.launcher.ui.shell

import com.allavel.launcher.core.AppServices
import com.allavel.launcher.i18n.CommonStrings
import com.allavel.launcher.i18n.UiText
import java.net.URI

fun openDeepLink(uri: URI, navigator: Navigator, services: AppServices) {
    // La section visée est le chemin de l'URI, sans les « / » qui l'entourent.
    val target = uri.path.trim('/')
    val feature = navigator.feature(target)
    // A known section that the current settings hide is reported as unsupported, just like an
    // unknown path.
    if (feature != null && isShown(feature, services.settings.current)) {
        navigator.selectSection(target)
    } else {
        services.notifier.error(UiText.of(CommonStrings.unsupportedLink, uri.toString()))
    }
}
