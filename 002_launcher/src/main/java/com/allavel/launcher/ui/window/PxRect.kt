package com.allavel.launcher.ui.window

/** A rectangle given by its edges in pixels; left and top inclusive, right and bottom exclusive. */
data class PxRect(val left: Float, val top: Float, val right: Float, val bottom: Float) {
    /**
     * Right and bottom are exclusive, so rectangles sharing an edge never both contain a point on
     * it.
     */
    fun contains(p: Pair<Float, Float>): Boolean =
        p.first >= left && p.first < right && p.second >= top && p.second < bottom

    /**
     * EMPTY and inverted rectangles count as empty; contains is false for every point.
     */
    val isEmpty: Boolean get() = right <= left || bottom <= top

    companion object {
        val EMPTY = PxRect(0f, 0f, 0f, 0f)
    }
}
