/*
 * Invoking this object restores the bound backup through the view model, passing along the wipe
 * flag.
 */
package com.allavel.launcher.features.cloud.server

import androidx.compose.runtime.MutableState
import com.allavel.launcher.features.cloud.api.Backup

internal class BackupRestoreAction(private val vm: BackupsViewModel, private val b: Backup, private val wipe: MutableState<Boolean>) {
    /**
     * The flag is read when the action is invoked, not when it is constructed.
     */
    suspend operator fun invoke() = vm.restore(b, wipe.value)
}
