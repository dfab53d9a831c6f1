package com.allavel.launcher.ui.components

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource

/**
 * State for a collapsing pinned header. [offset] is how far the header sits above its resting
 * position: `0` = fully expanded, `-height` = fully collapsed. Attach [connection] to the
 * scrolling list via `nestedScroll`.
 */
@Stable
class CollapsingHeaderState {
    /**
     * Written only by expand, collapse, setCollapsing and the two scroll callbacks; being Compose
     * state, every write is observed by readers.
     */
    var offset: Float by mutableFloatStateOf(0f)

    /** Measured height (px) of the collapsing part. */
    internal var height: Float = 0f

    /** Drop any collapsed/partial state and return to fully expanded. */
    fun expand() { offset = 0f }

    /** Snap to fully collapsed, once the collapsing part has a height. */
    fun collapse() { if (height > 0f) offset = -height }

    /** Turning collapsing off forgets the measured height and expands the header. */
    var collapsing: Boolean = true
        set(collapsing) {
        field = collapsing
        if (!collapsing) {
            // With height 0 both scroll callbacks consume nothing and collapse() does nothing, so
            // the header stays expanded.
            height = 0f
            offset = 0f
        }
    }

    val connection: NestedScrollConnection = object : NestedScrollConnection {
        // Swipe up (content moves up): shrink toward collapsed before the list scrolls.
        override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
            // Negative Y = collapse. height <= 0 means the collapsing part has no height to give,
            // so nothing is consumed.
            if (available.y >= 0f || height <= 0f) return Offset.Zero
            val target = HeaderScroll.collapse(offset, available.y, height)
            // Header movement only; e.g. offset -10 to target -40 consumes -30, leaving the rest
            // of available.y to the list.
            val consumed = target - offset
            offset = target
            return Offset(0f, consumed) // consume only what we moved
        }

        // Swipe down (content moves down): once at the top, the list passes this back — expand.
        override fun onPostScroll(consumed: Offset, available: Offset, source: NestedScrollSource): Offset {
            // Runs after the list has scrolled, so only leftover downward scroll expands the
            // header.
            if (available.y <= 0f || height <= 0f) return Offset.Zero
            val target = HeaderScroll.reveal(offset, available.y, height)
            val used = target - offset
            offset = target
            return Offset(0f, used)
        }
    }
}
