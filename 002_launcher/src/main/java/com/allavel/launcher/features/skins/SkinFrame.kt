package com.allavel.launcher.features.skins

/**
 * What the viewer actually renders: a colour buffer plus a depth buffer.
 */
class SkinFrame(val width: Int, val height: Int) {
    val argb = IntArray(width * height)
    internal val depth = FloatArray(width * height)
    operator fun get(x: Int, y: Int): Int = argb[y * width + x]

    /**
     * Copies the buffer, so later renders into this frame leave returned pixels unchanged.
     */
    fun toPixels(): SkinPixels = SkinPixels(width, height, argb.copyOf())
}
