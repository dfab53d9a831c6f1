/*
 * Computes a collapsing header's offset, clamped to [-height, 0], from scroll deltas and wheel
 * ticks, keeping no state and returning the new offset.
 */
package com.allavel.launcher.ui.components

object HeaderScroll {

    /**
     * Only a negative delta moves it: offset -10, delta -50, height 40 gives -40.
     */
    fun collapse(offset: Float, delta: Float, height: Float): Float =
        if (delta >= 0f) offset
        else (offset + delta).coerceIn(-height.coerceAtLeast(0f), 0f)

    fun reveal(offset: Float, leftover: Float, height: Float): Float =
        if (leftover <= 0f) offset
        else (offset + leftover).coerceIn(-height.coerceAtLeast(0f), 0f)

    fun wheel(offset: Float, deltaY: Float, height: Float, wheelStepPx: Float): Float {
        if (height <= 0f || deltaY == 0f) return offset
        return (offset - deltaY * wheelStepPx).coerceIn(-height, 0f)
    }
}
