package com.allavel.launcher.game.world.stats

import java.util.HashMap

/**
 * The advancements a player has completed or started.
 */
data class Advancements(
    /** Completion time by advancement id. */
    val done: Map<String, Long>,
    /** Started but not earned: the "working on it" row. */
    val started: Set<String>,
) {
    /**
     * Merges two records: the later date per id is kept, and an id that
     * is done in either is no longer listed as started.
     */
    operator fun plus(other: Advancements): Advancements {
        // Values are nullable so a missing id reads as null and is dropped by listOfNotNull.
        val merged = HashMap<String, Long?>(done)
        for ((id, at) in other.done) merged[id] = listOfNotNull(merged[id], at).maxOrNull()
        // The cast holds because at is never null, so maxOrNull always returns a value.
        @Suppress("UNCHECKED_CAST")
        return Advancements(merged as Map<String, Long>, started + other.started - merged.keys)
    }

    companion object {
        val EMPTY = Advancements(emptyMap(), emptySet())
    }
}
