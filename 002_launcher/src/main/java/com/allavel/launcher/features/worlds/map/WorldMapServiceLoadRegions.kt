package com.allavel.launcher.features.worlds.map

import com.allavel.launcher.game.world.map.MapDimension
import com.allavel.launcher.game.world.map.RegionTile
import com.allavel.launcher.game.world.map.WorldMap

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Lists the region tiles of a dimension off the calling thread. */
internal suspend fun loadRegions(dim: MapDimension): List<RegionTile> =
    withContext(Dispatchers.IO) { WorldMap.regions(dim) }
