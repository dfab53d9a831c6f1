package com.allavel.launcher.features.controller

import androidx.compose.runtime.State
import com.allavel.launcher.core.AppServices
import com.allavel.launcher.game.world.RecentWorld
import com.allavel.launcher.game.world.RecentWorlds
import com.allavel.launcher.instances.InstancesFile

private fun scanRecentWorlds(
    instancesState: State<InstancesFile>,
    services: AppServices,
): List<RecentWorld> {
    // Any exception from listing game dirs or scanning gives an empty list instead of failing the
    // caller.
    return runCatching {
        RecentWorlds.scan(
            instancesState.value.instances.map { it.id to services.instances.gameDir(it.id) },
            10,
        )
    }.getOrDefault(emptyList())
}
