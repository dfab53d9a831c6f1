package com.allavel.launcher.features.hosting.cloud

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap

import com.allavel.launcher.core.AppServices
import com.allavel.launcher.features.hosting.local.LocalExtrasStrings
import com.allavel.launcher.i18n.Language
import com.allavel.launcher.i18n.UiText

import java.nio.file.Path

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Lets the user pick an icon, prepares it in a temporary folder as
 * `server-icon.png`, uploads it to the cloud server and shows it locally.
 * The temporary folder is always cleaned up again, also when a step fails.
 */
internal suspend fun saveMotdIcon(
    transfers: CloudTransfers,
    identifier: String,
    services: AppServices,
    lang: Language,
    iconState: MutableState<ImageBitmap?>,
) {
    // A cancelled pick returns here, before any temporary folder exists, so there is nothing to
    // clean up.
    val picked = withContext(Dispatchers.IO) { iconFilePicker(lang) } ?: return
    // Created outside the try, so the finally block only runs once the folder exists.
    val dir = withContext(Dispatchers.IO) { tempIconDirCreator() }
    try {
        withContext(Dispatchers.IO) { iconInstaller(dir, picked) }
        // The upload and the local preview both read this fixed name in the temporary folder.
        val png = dir.resolve("server-icon.png")
        transfers.uploadIcon(identifier, png)
        val bitmap = withContext(Dispatchers.IO) { iconImageLoader(services, png) }
        // The shown icon changes only after the upload and the load both succeed.
        iconState.value = bitmap
        services.notifier.info(UiText.of(LocalExtrasStrings.motdCloudSaved))
    } finally {
        // Runs after success and after any failed step.
        withContext(Dispatchers.IO) { iconDirDeleter(dir) }
    }
}
