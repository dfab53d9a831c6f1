/*
 * Delegates to SettingsViewModel.resetPassword, not NetworkViewModel, returning its ActionResult
 * unchanged.
 */
package com.allavel.launcher.features.cloud.server

import com.allavel.launcher.features.cloud.ui.ActionResult

private suspend fun resetPasswordAction(vm: SettingsViewModel): ActionResult = vm.resetPassword()
