/*
 * Invoking this object creates the backup named n through the view model.
 */
package com.allavel.launcher.features.cloud.server

internal class BackupCreateAction(private val vm: BackupsViewModel, private val n: String) {
    suspend operator fun invoke() = vm.create(n)
}
