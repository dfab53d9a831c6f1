package com.allavel.launcher.features.skins

/** A rectangle of the skin texture, in texels of a 64-wide atlas. */
data class UvRect(val x: Int, val y: Int, val w: Int, val h: Int)
