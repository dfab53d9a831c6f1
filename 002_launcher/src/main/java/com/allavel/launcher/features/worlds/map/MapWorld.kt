package com.allavel.launcher.features.worlds.map

import com.allavel.launcher.game.world.map.MapDimension
import com.allavel.launcher.game.world.map.MapMarkers

/** Vue exposée à l'interface : dimensions et marqueurs du monde ouvert. */
data class MapWorld(
    val dimensions: List<MapDimension>,
    val markers: MapMarkers,
    val supported: Boolean,
    val dataVersion: Int?,
)
