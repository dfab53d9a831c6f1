/*
 * Runs the view model's reinstall when invoked and returns its result unchanged.
 */
package com.allavel.launcher.features.cloud.server

import com.allavel.launcher.features.cloud.ui.ActionResult

internal class SettingsReinstallAction(private val vm: SettingsViewModel) {
    suspend operator fun invoke(): ActionResult = vm.reinstall()
}
