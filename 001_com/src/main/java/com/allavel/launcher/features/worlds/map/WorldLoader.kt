package com.allavel.launcher.features.worlds.map

/** Carga el mundo del destino indicado. */
internal class WorldLoader(private val maps: WorldMapService, private val dest: WorldMapDestination) {
    /**
     * The destination's instance id and folder together select the world.
     */
    suspend fun load(): MapWorld = maps.world(dest.instanceId, dest.folder)
}
