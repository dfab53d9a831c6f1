@file:JvmName("WorldStatsServiceKt")

package com.allavel.launcher.features.worlds.stats

import com.allavel.launcher.core.AppServices

/** The [WorldStatsService] feature of these [AppServices]. */
val AppServices.worldStats: WorldStatsService
    get() = feature(WorldStatsService::class) { WorldStatsService(this) }
