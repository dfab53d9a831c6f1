/*
 * Runs one update check with notifications on, then clears the running flag whether the check
 * finished or threw.
 */
package com.allavel.launcher.features.modtools

import androidx.compose.runtime.MutableState

private class ModToolsRunOnceTask(private val tools: ModToolsServices, private val running: MutableState<Boolean>) {
    suspend fun run() {
        try {
            tools.updates.runOnce(notify = true)
        } catch (e: Exception) {
            // a failed check only ends the run
        } finally {
            running.value = false
        }
    }
}
