/*
 * Writes the given dialog into the shared state; the non-null parameter means it never clears it.
 */
package com.allavel.launcher.features.worlds

import androidx.compose.runtime.MutableState

internal class WorldsViewDialogSetter(private val dialogDelegate: MutableState<WorldDialog?>) : (WorldDialog) -> Unit {
    override fun invoke(p1: WorldDialog) {
        dialogDelegate.value = p1
    }
}
