package com.allavel.launcher.features.modwatch

import androidx.compose.runtime.MutableState

/**
 * Corre una pasada de vigilancias apagando el indicador pase lo que
 * pase; los errores de la pasada se ignoran.
 */
internal suspend fun runWatchesOnce(watches: ModWatches, running: MutableState<Boolean>) {
    try {
        watches.runOnce()
    } catch (_: Exception) {
    } finally {
        // Set in finally so the indicator turns off even if runOnce throws or the coroutine is
        // cancelled.
        running.value = false
    }
}
