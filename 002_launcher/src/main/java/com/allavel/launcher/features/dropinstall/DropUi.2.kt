package com.allavel.launcher.features.dropinstall

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.draganddrop.dragAndDropTarget
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draganddrop.DragAndDropEvent
import androidx.compose.ui.draganddrop.DragAndDropTarget
import androidx.compose.ui.draganddrop.DragData
import androidx.compose.ui.draganddrop.dragData
import com.allavel.launcher.core.AppServices
import com.allavel.launcher.features.curseforge.curseforge
import com.allavel.launcher.features.curseforge.pack.CfPackFormat
import com.allavel.launcher.features.curseforge.pack.PackImport
import com.allavel.launcher.ui.theme.motionEnter
import com.allavel.launcher.ui.theme.motionExit
import java.net.URI
import java.nio.file.Path
import java.nio.file.Paths

private const val MAX_PREVIEW = 50

/** Pull the dropped file paths out of an AWT [DragAndDropEvent] (file-list flavour only). */
fun droppedPaths(event: DragAndDropEvent): List<Path> {
    // A failed read or a drag that isn't a file list yields an empty list. URIs that don't map to
    // a file path are dropped one by one, so the rest of the drop survives.
    val data = runCatching { event.dragData() }.getOrNull() as? DragData.FilesList ?: return emptyList()
    return runCatching { data.readFiles() }.getOrElse { emptyList() }
        .mapNotNull { uri -> runCatching { Paths.get(URI(uri)) }.getOrNull() }
}

/**
 * Route a files-drop:
 *  - while CurseForge manual-download requests are pending, offer the files to them first;
 *  - one pack file and no ToServer destination → import the pack;
 *  - anything else → the drop-install flow for [destination].
 *
 * Returns false only for an empty drop.
 */
fun routeDrop(services: AppServices, paths: List<Path>, destination: DropDestination?): Boolean {
    if (paths.isEmpty()) return false
    // Only claim the drop when something was actually accepted; otherwise fall through.
    if (services.curseforge.manualRequests.value.isNotEmpty() && services.curseforge.offerDroppedFiles(paths)) return true
    val single = paths.singleOrNull()
    // Pack import needs exactly one path and never applies to a ToServer destination. The && chain
    // means detect only runs on files isCandidate accepts.
    if (destination !is DropDestination.ToServer && single != null && PackImport.isCandidate(single) && CfPackFormat.detect(single) != null) {
        // a pack file — hand it to the pack import flow.
        PackImport.route(services, single); return true
    }
    // Any non-empty drop not claimed above is accepted, so this path always returns true.
    services.dropInstall.offer(paths, destination)
    return true
}

/**
 * A reusable AWT file-drop target for a zone: highlights its content with
 * [DropOverlay] while a drag hovers, and routes the dropped paths through [onDrop] (returns
 * true when accepted). Wraps [content].
 */
@Composable
fun DropZone(title: String, onDrop: (List<Path>) -> Boolean, modifier: Modifier = Modifier, content: @Composable BoxScope.() -> Unit = {}) {
    var hovering by remember { mutableStateOf<List<Path>?>(null) }
    // Keyed on onDrop so a new callback rebuilds the target. The hover setter stays the same
    // across rebuilds.
    val target = remember(onDrop) {
        FileDropTarget(onHoverChange = { hovering = it }, onDrop = onDrop)
    }
    // Only claim actual file drags.
    val shouldStart = remember { { event: DragAndDropEvent -> droppedPaths(event).isNotEmpty() } }
    Box(modifier = modifier.dragAndDropTarget(shouldStartDragAndDrop = shouldStart, target = target)) {
        content()
        // A non-null hover shows the overlay, even if the list is empty. During the fade-out
        // hovering is already null, so the overlay gets an empty list.
        AnimatedVisibility(visible = hovering != null, enter = motionEnter(fadeIn()), exit = motionExit(fadeOut())) {
            DropOverlay(title, hovering ?: emptyList())
        }
    }
}

private class FileDropTarget(private val onHoverChange: (List<Path>?) -> Unit, private val onDrop: (List<Path>) -> Boolean) : DragAndDropTarget {
    override fun onStarted(event: DragAndDropEvent) { onHoverChange(droppedPaths(event)) }
    override fun onEntered(event: DragAndDropEvent) { onHoverChange(droppedPaths(event)) }
    override fun onMoved(event: DragAndDropEvent) { onHoverChange(droppedPaths(event)) }
    override fun onExited(event: DragAndDropEvent) { onHoverChange(null) }
    override fun onEnded(event: DragAndDropEvent) { onHoverChange(null) }
    override fun onDrop(event: DragAndDropEvent): Boolean {
        // Cleared before routing, so the overlay hides even when the drop is rejected.
        onHoverChange(null)
        val paths = droppedPaths(event)
        // Paths are read again at drop time. An empty result rejects the drop without calling
        // onDrop.
        return if (paths.isEmpty()) false else onDrop(paths)
    }
}
