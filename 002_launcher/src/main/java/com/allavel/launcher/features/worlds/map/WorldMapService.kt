package com.allavel.launcher.features.worlds.map

import com.allavel.launcher.core.AppServices

/** The map feature's service slot. */
val AppServices.worldMaps: WorldMapService
    get() = feature(WorldMapService::class) { WorldMapService(this) }
