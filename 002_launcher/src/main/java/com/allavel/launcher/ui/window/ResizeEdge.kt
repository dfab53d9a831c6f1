/*
 * Lists the eight resize handles as side flags; each plain edge sets exactly one of the four
 * sides.
 */
package com.allavel.launcher.ui.window

/** Which window border/corner a [resizeGesture][com.allavel.launcher.ui.window.resizeGesture] drives. */
enum class ResizeEdge(
    val left: Boolean = false,
    val top: Boolean = false,
    val right: Boolean = false,
    val bottom: Boolean = false,
) {
    TOP(top = true),
    BOTTOM(bottom = true),
    LEFT(left = true),
    RIGHT(right = true),
    /**
     * Corners set two adjacent flags, never opposite sides.
     */
    TOP_LEFT(left = true, top = true),
    TOP_RIGHT(right = true, top = true),
    BOTTOM_LEFT(left = true, bottom = true),
    BOTTOM_RIGHT(right = true, bottom = true),
}
