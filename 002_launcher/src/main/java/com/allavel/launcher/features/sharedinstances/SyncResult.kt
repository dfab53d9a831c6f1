package com.allavel.launcher.features.sharedinstances

/** Outcome of one release: which version landed and how many file operations. */
data class SyncResult(
    val version: Int,
    val written: Int,
    val removed: Int,
    val kept: Int,
    val gameChanged: Boolean,
)
