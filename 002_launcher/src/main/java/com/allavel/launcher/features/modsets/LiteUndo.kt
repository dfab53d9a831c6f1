package com.allavel.launcher.features.modsets

/** Counts reported when Lite mode is undone. */
data class LiteUndo(
    val enabled: Int,
    val restoredOptions: Int,
    val kept: Int,
)
