/*
 * Forces a showcase sync, then shows the saved notice only if the sync returned true.
 */
package com.allavel.launcher.features.friends

import com.allavel.launcher.core.AppServices
import com.allavel.launcher.i18n.UiText

suspend fun syncShowcaseAndNotify(services: AppServices) {
    if (!Showcase.sync(services, force = true)) return
    services.notifier.info(UiText.of(SocialStrings.showcaseSaved))
}
