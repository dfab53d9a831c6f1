/*
 * Runs the delete through the authorized wrapper, which supplies the token to ShareDeleteCall. It
 * then drops the panel's created share only when the codes match, and reports success or any
 * thrown error through the notifier.
 */
package com.allavel.launcher.features.modpacks.ui

import androidx.compose.runtime.MutableState
import com.allavel.launcher.core.AppServices
import com.allavel.launcher.features.modpacks.ModpackServices
import com.allavel.launcher.features.modpacks.ModpacksStrings
import com.allavel.launcher.features.modpacks.share.LocalShare
import com.allavel.launcher.features.modpacks.share.ShareCreated
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.toUiText

/** Revokes a share and clears it from the panel if it was the current one. */
internal class ShareDeleteTask(
    private val services: AppServices,
    private val modpacks: ModpackServices,
    private val share: LocalShare,
    private val createdState: MutableState<ShareCreated?>,
) {
    suspend operator fun invoke() {
        try {
            services.allavel.authorized(ShareDeleteCall(modpacks, share)::invoke)
            // Matching by code means deleting an older share leaves a different share that is
            // shown now in place, and a null createdState is simply skipped.
            if (createdState.value?.code == share.code) createdState.value = null
            services.notifier.info(UiText.of(ModpacksStrings.shareDeleted, share.code))
        } catch (error: Throwable) {
            services.notifier.error(error.toUiText())
        }
    }
}
