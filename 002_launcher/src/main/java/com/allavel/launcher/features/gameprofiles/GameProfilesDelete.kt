package com.allavel.launcher.features.gameprofiles

import com.allavel.launcher.core.AppServices
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.toUiText

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun deleteAndNotify(profiles: GameProfiles, p: GameProfile, services: AppServices) {
    // Any exception from delete goes to the notifier as an error instead of propagating; only
    // success shows the deleted message.
    runCatching { withContext(Dispatchers.IO) { profiles.delete(p.id) } }
        .onSuccess { services.notifier.info(UiText.of(GameProfilesStrings.deleted)) }
        .onFailure { services.notifier.error(it.toUiText()) }
}
