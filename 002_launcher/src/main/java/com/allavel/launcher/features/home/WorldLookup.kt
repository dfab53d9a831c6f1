package com.allavel.launcher.features.home

import com.allavel.launcher.game.world.RecentWorld
import com.allavel.launcher.game.world.RecentWorlds

/**
 * Looks up the most recent saved world of an instance. A failed scan yields no world.
 */
private class WorldLookup(
    private val instanceId: String,
    private val lastPlaces: LastPlaces,
) {
    /** The first saved world found in this instance's game directory, or null when the scan finds nothing or fails. */
    suspend fun lookup(): RecentWorld? = runCatching {
        // The scan gets only this instance, paired with its game directory. A throw from gameDir
        // is caught too and also yields null.
        RecentWorlds.scan(listOf(instanceId to lastPlaces.services.instances.gameDir(instanceId)), 1).firstOrNull()
    }.getOrNull()
}
