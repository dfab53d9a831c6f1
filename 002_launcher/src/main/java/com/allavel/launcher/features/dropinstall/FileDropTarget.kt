package com.allavel.launcher.features.dropinstall

import androidx.compose.ui.draganddrop.DragAndDropEvent
import androidx.compose.ui.draganddrop.DragAndDropTarget

import java.nio.file.Path

/** Drop-mottaker som bare bryr seg om *filene* som slippes. Start/bevegelse/endring ignoreres. */
class FileDropTarget(
    private val onHover: (List<Path>?) -> Unit,
    private val onDrop: (List<Path>) -> Boolean,
) : DragAndDropTarget {
    override fun onEntered(event: DragAndDropEvent) = onHover(droppedPaths(event))
    override fun onExited(event: DragAndDropEvent) = onHover(null)
    override fun onEnded(event: DragAndDropEvent) = onHover(null)
    override fun onDrop(event: DragAndDropEvent): Boolean {
        // Hover is cleared first so the highlight disappears even when the drop is refused.
        onHover(null)
        val paths = droppedPaths(event)
        // An empty drop returns false without calling onDrop, and onDrop's result decides
        // acceptance.
        return paths.isNotEmpty() && onDrop(paths)
    }
}
