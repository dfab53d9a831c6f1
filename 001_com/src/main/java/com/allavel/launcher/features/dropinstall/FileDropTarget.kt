package com.allavel.launcher.features.dropinstall

import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.draganddrop.DragAndDropEvent
import androidx.compose.ui.draganddrop.DragAndDropTarget

import java.nio.file.Path

/**
 * Bridges a DragAndDropTarget into plain callbacks: hover gets the dragged paths
 * (null once the drag leaves, ends or drops), drop gets the non-empty dropped paths.
 */
@OptIn(ExperimentalComposeUiApi::class)
class FileDropTarget(
    private val onHover: (List<Path>?) -> Unit,
    private val onDrop: (List<Path>) -> Boolean,
) : DragAndDropTarget {
    override fun onStarted(event: DragAndDropEvent) { onHover(droppedPaths(event)) }
    override fun onEntered(event: DragAndDropEvent) { onHover(droppedPaths(event)) }
    override fun onMoved(event: DragAndDropEvent) { onHover(droppedPaths(event)) }
    override fun onExited(event: DragAndDropEvent) { onHover(null) }
    override fun onEnded(event: DragAndDropEvent) { onHover(null) }
    override fun onDrop(event: DragAndDropEvent): Boolean {
        // Hover is cleared first, so the overlay goes away even when the drop has no paths or is
        // refused.
        onHover(null)
        val paths = droppedPaths(event)
        // An empty drop returns false without calling onDrop.
        return paths.isNotEmpty() && onDrop(paths)
    }
}
