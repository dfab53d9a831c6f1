package com.allavel.launcher.features.instancetools

import com.allavel.launcher.core.AppServices
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.toUiText

import java.nio.file.Files
import java.nio.file.Path

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Writes the rendered list to [target] off the main thread and reports the outcome. */
internal suspend fun saveModList(
    target: Path,
    text: String,
    services: AppServices,
    onDismiss: () -> Unit,
) {
    // Any write exception becomes an error notice instead of propagating to the caller.
    runCatching { withContext(Dispatchers.IO) { Files.writeString(target, text) } }
        .onSuccess {
            services.notifier.info(UiText.of(InstanceToolsStrings.savedTo, target.fileName.toString()))
            // Dismissed only after a successful write; a failed save leaves it open.
            onDismiss()
        }
        .onFailure { services.notifier.error(it.toUiText()) }
}
