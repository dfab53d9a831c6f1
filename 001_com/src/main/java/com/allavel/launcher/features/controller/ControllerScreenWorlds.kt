/*
 * Collects recent worlds across all instances by pairing each instance id with its game directory
 * and handing those pairs to the scanner.
 */
package com.allavel.launcher.features.controller

import androidx.compose.runtime.State
import com.allavel.launcher.core.AppServices
import com.allavel.launcher.game.world.RecentWorld
import com.allavel.launcher.game.world.RecentWorlds
import com.allavel.launcher.instances.InstancesFile

fun controllerScreenWorlds(
    instancesState: State<InstancesFile>,
    services: AppServices,
): List<RecentWorld> =
    runCatching {
        // Up to 10 recent worlds; any failure yields an empty list.
        RecentWorlds.scan(
            gameDirs = instancesState.value.instances.map {
                // The instance list is read at call time, so a later change to instancesState
                // needs another call.
                it.id to services.instances.gameDir(it.id)
            },
            limit = 10,
        )
    }.getOrElse { emptyList() }
