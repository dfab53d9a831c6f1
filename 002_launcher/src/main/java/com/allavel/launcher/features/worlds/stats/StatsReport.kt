package com.allavel.launcher.features.worlds.stats

import com.allavel.launcher.game.world.stats.Advancements
import com.allavel.launcher.game.world.stats.GameData
import com.allavel.launcher.game.world.stats.PlayerStats

/**
 * A save's statistics together with the list of players they can be shown for.
 */
data class StatsReport(
    val players: List<StatsPlayer>,
    /** The player whose stats are shown, or null. */
    val player: StatsPlayer?,
    val worlds: List<WorldStatsEntry>,
    val total: PlayerStats,
    val advancements: Advancements,
    /** The data definitions [advancements] is measured against. */
    val game: GameData,
) {
    /** How many of the advancements defined in [game] are completed. */
    val vanillaDone: Int get() = game.advancements.count { it.id in advancements.done }

    /** Completed advancements that no definition in [game] describes. */
    val otherDone: Int get() = advancements.done.keys.count { id ->
        game.advancements.none { it.id == id }
    }
}
