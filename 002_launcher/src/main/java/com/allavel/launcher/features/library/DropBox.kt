package com.allavel.launcher.features.library

/**
 * Where one folder target landed, in the grid's coordinates, for hit-testing
 * a drag against.
 */
internal data class DropBox(
    val key: Any,
    val x: Int,
    val y: Int,
    val w: Int,
    val h: Int,
)
