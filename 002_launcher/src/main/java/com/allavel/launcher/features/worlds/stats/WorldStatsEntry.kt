package com.allavel.launcher.features.worlds.stats

import com.allavel.launcher.game.world.stats.Advancements
import com.allavel.launcher.game.world.stats.PlayerStats

/** One world's parsed stats and advancements, or an error message when they couldn't be read. */
data class WorldStatsEntry(
    val folder: String,
    val name: String,
    val stats: PlayerStats?,
    val advancements: Advancements?,
    val error: String?,
)
