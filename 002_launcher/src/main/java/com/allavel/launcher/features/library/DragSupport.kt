package com.allavel.launcher.features.library

/**
 * Drag & drop state for the library: the current drag and the handler called
 * when a tile is dropped.
 */
internal class DragSupport(
    val drag: LibraryDrag,
    /**
     * A tile landed on a target: the tile id and what it landed on.
     */
    val onDrop: (String, Any?) -> Unit,
)
