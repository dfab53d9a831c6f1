package com.allavel.launcher.features.gameprofiles

import com.allavel.launcher.core.AppServices
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.toUiText
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Deletes the profile on the IO dispatcher and reports success or the error
 * through the notifier; failures are caught, not rethrown.
 */
internal suspend fun CoroutineScope.deleteGameProfile(
    profiles: GameProfiles,
    profile: GameProfile,
    services: AppServices,
) {
    runCatching {
        // Only the delete runs on IO; the notifier calls below run back on the caller's context.
        withContext(Dispatchers.IO) {
            profiles.delete(profile.id)
        }
    }
        .onSuccess {
            // Reached only when delete returned without throwing.
            services.notifier.info(UiText.of(GameProfilesStrings.deleted))
        }
        .onFailure { services.notifier.error(it.toUiText()) }
}
