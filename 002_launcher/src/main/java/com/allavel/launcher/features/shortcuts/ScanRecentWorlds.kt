package com.allavel.launcher.features.shortcuts

import androidx.compose.runtime.State
import com.allavel.launcher.core.AppServices
import com.allavel.launcher.game.world.RecentWorld
import com.allavel.launcher.game.world.RecentWorlds
import com.allavel.launcher.instances.InstancesFile

/** Recorre los juegos bajo cada instancia y lista los mundos recientes. Cualquier falla deja la lista vacía. */
private fun scanRecentWorlds(instances: State<InstancesFile>, services: AppServices): List<RecentWorld> =
    runCatching {
        // Pairs each instance id with its game directory. Any exception from gameDir or from the
        // scan yields an empty list.
        RecentWorlds.scan(
            instances.value.instances.map { it.id to services.instances.gameDir(it.id) },
            10,
        )
    }.getOrDefault(emptyList())
