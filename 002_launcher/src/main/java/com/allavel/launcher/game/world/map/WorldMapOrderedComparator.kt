package com.allavel.launcher.game.world.map

/** Orders tiles by the distance of their centre from the given point, nearest first. */
private class WorldMapOrderedComparator(private val centerX: Double, private val centerZ: Double) :
    java.util.Comparator<com.allavel.launcher.game.world.map.RegionTile> {
    override fun compare(a: com.allavel.launcher.game.world.map.RegionTile, b: com.allavel.launcher.game.world.map.RegionTile): Int {
        // A region's centre is x * 512 + 256 in blocks. For tile (0,0) and point (0,0) the squared
        // distance is 131,072. Squared distances keep the same order without a square root.
        val da = (a.x * 512 + 256 - centerX).let { it * it } + (a.z * 512 + 256 - centerZ).let { it * it }
        val db = (b.x * 512 + 256 - centerX).let { it * it } + (b.z * 512 + 256 - centerZ).let { it * it }
        // Equally distant tiles compare as equal.
        return da.compareTo(db)
    }
}
