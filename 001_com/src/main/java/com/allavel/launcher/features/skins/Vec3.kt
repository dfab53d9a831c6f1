package com.allavel.launcher.features.skins

/** A point or direction in model space (Minecraft pixels; y up). */
data class Vec3(val x: Float, val y: Float, val z: Float) {
    operator fun plus(o: Vec3) = Vec3(x + o.x, y + o.y, z + o.z)
}
