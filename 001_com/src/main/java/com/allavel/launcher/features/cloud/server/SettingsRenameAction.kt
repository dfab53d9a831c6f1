/*
 * Sends the current name and description to the view model's rename. Both states are read on each
 * invocation, so the latest edits are used.
 */
package com.allavel.launcher.features.cloud.server

import androidx.compose.runtime.MutableState
import com.allavel.launcher.features.cloud.ui.ActionResult

internal class SettingsRenameAction(
    private val vm: SettingsViewModel,
    private val nameState: MutableState<String>,
    private val descriptionState: MutableState<String>,
) {
    suspend operator fun invoke(): ActionResult = vm.rename(nameState.value, descriptionState.value)
}
