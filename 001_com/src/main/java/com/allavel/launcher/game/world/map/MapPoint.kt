package com.allavel.launcher.game.world.map

/** A block position in one dimension (`minecraft:overworld`, ...), as map markers carry it. */
data class MapPoint(
    val dimension: String,
    val x: Double,
    val y: Double,
    val z: Double,
)
