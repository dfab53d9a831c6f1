/*
 * Toggles expansion: clears the shared folder if it is this world's, otherwise sets it to this
 * world's folder.
 */
package com.allavel.launcher.features.worlds

import androidx.compose.runtime.MutableState

internal class WorldsViewToggleFolder(private val world: WorldEntry, private val expandedDelegate: MutableState<String?>) : () -> Unit {
    override fun invoke() {
        expandedDelegate.value = if (expandedDelegate.value == world.folder) null else world.folder
    }
}
