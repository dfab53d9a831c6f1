package com.allavel.launcher.game.world.map

/** Các điểm đánh dấu trên bản đồ: [spawn] và [player], mỗi điểm có thể null. */
data class MapMarkers(
    val spawn: MapPoint?,
    val player: MapPoint?,
)
