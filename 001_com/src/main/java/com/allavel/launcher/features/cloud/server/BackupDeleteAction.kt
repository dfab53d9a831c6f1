/*
 * Invoking this object deletes the bound backup through the view model.
 */
package com.allavel.launcher.features.cloud.server

import com.allavel.launcher.features.cloud.api.Backup

internal class BackupDeleteAction(private val vm: BackupsViewModel, private val b: Backup) {
    suspend operator fun invoke() = vm.delete(b)
}
