package com.allavel.launcher.features.cloud.files

import com.allavel.launcher.features.cloud.ui.ActionResult

/**
 * Moves the names of [d] (a [FilesDialog.Move]) to [t] via the view
 * model's `move`, returning its [ActionResult].
 */
suspend fun moveSelection(
    vm: FilesViewModel,
    d: FilesDialog,
    t: String,
): ActionResult {
    // Any dialog other than FilesDialog.Move throws ClassCastException here.
    val move = d as FilesDialog.Move
    return vm.move(move.names, t)
}
