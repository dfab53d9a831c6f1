package com.allavel.launcher.features.skins

/**
 * Decoded texture as ARGB ints, (0,0) = top-left matching the Minecraft skin
 * atlas convention.
 */
class SkinPixels(val width: Int, val height: Int, val argb: IntArray) {
    init {
        require(argb.size == width * height) { "Pixel buffer does not match ${width}x$height" }
    }
    /**
     * Pixels are stored row by row: index = y * width + x, so (3, 2) on a 64-wide atlas is index
     * 131.
     */
    operator fun get(x: Int, y: Int): Int = argb[y * width + x]
}
