/*
 * Saves the startup command from a Compose state, read when invoked, and returns the view model's
 * result.
 */
package com.allavel.launcher.features.cloud.server

import androidx.compose.runtime.MutableState
import com.allavel.launcher.features.cloud.ui.ActionResult

internal class StartupSaveCommandAction(private val vm: StartupViewModel, private val cmd: MutableState<String>) {
    suspend operator fun invoke(): ActionResult = vm.saveCommand(cmd.value)
}
