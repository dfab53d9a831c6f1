package com.allavel.launcher.features.library

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.IntSize

/**
 * Drag state for library cards in a lazy grid: the dragged card, the accumulated pointer offset,
 * the current drop target, and the ghost card's position.
 */
@Stable
class LibraryDrag(private val grid: LazyGridState) {
    /** The dragged item's grid key. */
    var dragging by mutableStateOf<String?>(null)
        private set

    /** Accumulated pointer delta since the drag started. */
    var offset by mutableStateOf(Offset.Zero)
        private set

    /** Current drop target: a card id, or a `\u0000`-prefixed section key (see [folderKey]). */
    var hover by mutableStateOf<Any?>(null)
        private set

    /**
     * origin plus offset gives the live pointer position in grid coordinates, which move hit-tests
     * with.
     */
    private var origin = Offset.Zero            // pointer position in grid coordinates at drag start
    private var startItemOffset = Offset.Zero   // the card's grid cell top-left at drag start
    var startSize: IntSize by mutableStateOf(IntSize.Zero)
        private set

    /** Maps a card id to its section; used for hit-testing and [hoverSection]. */
    var cardSection: ((String) -> Any?)? = null

    /** Top-left of the ghost card, in grid layout coordinates. */
    val ghostTopLeft: Offset get() = startItemOffset + offset

    /** Starts dragging the visible item keyed [id], touched at [touch] relative to it; ignored if it isn't visible. */
    fun start(id: String, touch: Offset) {
        // Only visible items have layout info. For any other id, dragging stays null, so move and
        // end do nothing.
        val info = grid.layoutInfo.visibleItemsInfo.find { it.key == id } ?: return
        dragging = id
        offset = Offset.Zero
        startItemOffset = Offset(info.offset.x.toFloat(), info.offset.y.toFloat())
        startSize = IntSize(info.size.width, info.size.height)
        origin = startItemOffset + touch
    }

    /** Applies a pointer delta and updates the hover target. */
    fun move(delta: Offset) {
        val id = dragging ?: return
        offset += delta
        val p = origin + offset
        // Hover is recomputed from all visible items on every move, not kept from the previous
        // target.
        hover = hitDropTarget(
            grid.layoutInfo.visibleItemsInfo.map { DropBox(it.key, it.offset.x, it.offset.y, it.size.width, it.size.height) },
            id, p.x, p.y, cardSection,
        )
    }

    /** The hovered card's section, or the hover key itself when it isn't a card id. */
    fun hoverSection(): Any? =
        if (hover is String && !(hover as String).startsWith("\u0000")) cardSection?.invoke(hover as String)
        else hover

    /** Finish the drag: clears and returns the drop to commit, or null (dropped on nothing / never armed). */
    fun end(): Pair<String, Any>? {
        val d = dragging
        val h = hover
        // A drag released over nothing yields null but is still cleared.
        val result = if (d != null && h != null) d to h else null
        // startSize is kept here and replaced on the next start.
        dragging = null; hover = null; offset = Offset.Zero
        return result
    }

    companion object {
        /** Hover key for the ungrouped section. */
        const val UNGROUPED_KEY = "\u0000ungrouped"

        /** Hover key for a folder's section, by folder id. */
        fun folderKey(folderId: String) = "\u0000folder-$folderId"
        const val FOLDER_PREFIX = "\u0000folder-"

        /** Key prefix for empty drop slots. */
        const val EMPTY_PREFIX = "\u0000empty-"
    }
}
