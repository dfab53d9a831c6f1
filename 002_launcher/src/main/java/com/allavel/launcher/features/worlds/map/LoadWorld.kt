/*
 * Resolves a map destination to its world by querying the map service with the destination's
 * instance id and folder.
 */
package com.allavel.launcher.features.worlds.map

internal suspend fun loadWorld(
    maps: WorldMapService,
    dest: WorldMapDestination,
): MapWorld = maps.world(dest.instanceId, dest.folder)
