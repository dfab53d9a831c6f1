/*
 * Stores a DeleteBackup dialog for the given backup in the shared dialog state, replacing any
 * value held before.
 */
package com.allavel.launcher.features.worlds

import androidx.compose.runtime.MutableState

import com.allavel.launcher.game.world.WorldBackup

internal class WorldsViewDeleteBackup(private val dialogDelegate: MutableState<WorldDialog?>) : (WorldBackup) -> Unit {
    override fun invoke(p1: WorldBackup) {
        dialogDelegate.value = WorldDialog.DeleteBackup(p1)
    }
}
