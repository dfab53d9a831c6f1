package com.allavel.launcher.features.friends

import com.allavel.launcher.core.AppServices
import com.allavel.launcher.i18n.UiText

/**
 * Same sync, but notifies once the showcase was saved.
 */
internal suspend fun syncAndNotifyShowcase(services: AppServices) {
    // Nothing is shown when sync returns false.
    if (Showcase.sync(services, force = true)) services.notifier.info(UiText.of(SocialStrings.showcaseSaved))
}
