/*
 * Stores a Restore dialog that pairs the fixed folder with the given backup in the shared dialog
 * state, replacing any earlier value.
 */
package com.allavel.launcher.features.worlds

import androidx.compose.runtime.MutableState

import com.allavel.launcher.game.world.WorldBackup

internal class WorldsViewRestore(
    private val folder: String,
    private val dialogDelegate: MutableState<WorldDialog?>,
) : (WorldBackup) -> Unit {
    override fun invoke(p1: WorldBackup) {
        dialogDelegate.value = WorldDialog.Restore(folder, p1)
    }
}
