package com.allavel.launcher.features.modsets

import androidx.compose.runtime.MutableState
import com.allavel.launcher.core.AppServices
import com.allavel.launcher.i18n.toUiText
import com.allavel.launcher.instances.Instance
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Applies Lite mode off the main thread, then reports the outcome (or the failure) as a
 *  notification and releases [busy]. */
internal suspend fun applyLiteMode(
    services: AppServices,
    on: Boolean,
    lite: LiteMode,
    instance: Instance,
    busy: MutableState<Boolean>,
) {
    try {
        // The Lite-mode change runs on the IO dispatcher; the notification is sent after it
        // returns.
        val message = withContext(Dispatchers.IO) { liteModeMessage(on, lite, instance) }
        services.notifier.info(message)
    } catch (e: Exception) {
        services.notifier.error(e.toUiText())
    } finally {
        // Cleared on success and failure alike.
        busy.value = false
    }
}
