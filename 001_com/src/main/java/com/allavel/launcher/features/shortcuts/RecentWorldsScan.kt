package com.allavel.launcher.features.shortcuts


import com.allavel.launcher.core.AppServices
import com.allavel.launcher.game.world.RecentWorld
import com.allavel.launcher.game.world.RecentWorlds
import com.allavel.launcher.instances.InstancesFile

/**
 * Scanne les saves de **toutes les** instances via
 * [com.allavel.launcher.game.world.RecentWorlds.scan] (10 mondes au plus).
 * Best-effort : renvoie une liste vide si le scan échoue.
 */
internal suspend fun scanRecentWorlds(
    instances: InstancesFile,
    services: AppServices,
): List<RecentWorld> =
    runCatching {
        // Each instance is passed as its id paired with its game directory, and at most 10 worlds
        // come back. Any exception during the scan yields an empty list.
        RecentWorlds.scan(
            instances.instances.map { it.id to services.instances.gameDir(it.id) },
            10,
        )
    }.getOrDefault(emptyList())
