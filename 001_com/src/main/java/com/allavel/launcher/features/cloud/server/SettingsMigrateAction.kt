/*
 * Runs a migration to one fixed node as a suspending call and returns the view model's result
 * unchanged.
 */
package com.allavel.launcher.features.cloud.server

import com.allavel.launcher.features.cloud.api.MigrationNode
import com.allavel.launcher.features.cloud.ui.ActionResult

internal class SettingsMigrateAction(private val vm: SettingsViewModel, private val node: MigrationNode) {
    suspend operator fun invoke(): ActionResult = vm.migrate(node)
}
