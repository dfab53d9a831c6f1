/*
 * Drives a share upload from the panel. The authorized wrapper supplies a token to
 * ShareUploadCall, and the returned share is stored in createdState. Its url is then copied to the
 * clipboard and a notice is shown. Errors go to errorState instead of the notifier.
 */
package com.allavel.launcher.features.modpacks.ui

import androidx.compose.runtime.MutableState
import com.allavel.launcher.core.AppServices
import com.allavel.launcher.core.platform.DesktopIntegration
import com.allavel.launcher.features.modpacks.ModpackServices
import com.allavel.launcher.features.modpacks.share.ShareCreated
import com.allavel.launcher.i18n.CommonStrings
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.toUiText
import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope

/** Uploads the pack file, stores the created share and copies its link; failures end up in the error state. */
internal class ShareUploadTask(
    private val services: AppServices,
    private val modpacks: ModpackServices,
    private val file: Path,
    private val titleState: MutableState<String>,
    private val createdState: MutableState<ShareCreated?>,
    private val errorState: MutableState<UiText?>,
    private val uploadingState: MutableState<Boolean>,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        try {
            createdState.value = services.allavel.authorized(ShareUploadCall(modpacks, file, titleState)::invoke)
            // Reads back the value just stored, so the clipboard copy and notice run only when a
            // non-null share came back.
            createdState.value?.let {
                DesktopIntegration.copyToClipboard(it.url)
                services.notifier.info(com.allavel.launcher.i18n.UiText.of(CommonStrings.shareLinkCopied))
            }
        } catch (error: Throwable) {
            // A failure in the clipboard copy or notice lands here too, leaving createdState set
            // alongside an error.
            errorState.value = error.toUiText()
        } finally {
            // The busy flag is cleared whether the upload succeeded or failed.
            uploadingState.value = false
        }
    }
}
