package com.allavel.launcher.features.modtools

import androidx.compose.runtime.MutableState

/**
 * One manual pass of the update checker; clears the running state when it ends.
 */
suspend fun runUpdateCheck(tools: ModToolsServices, running: MutableState<Boolean>) {
    // The finally block resets running after success, failure or cancellation, so it never stays
    // true after the pass ends.
    try {
        tools.updates.runOnce(true)
    } catch (_: Exception) {
        // Failures are ignored; the check just ends.
    } finally {
        running.value = false
    }
}
