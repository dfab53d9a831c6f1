package com.allavel.launcher.game.world.stats

/**
 * A player's advancement progress.
 * [done] maps advancement id -> completion time; [started] holds the ids that
 * have been begun but are not done.
 */
data class Advancements(
    val done: Map<String, Long>,
    val started: Set<String>,
) {
    /**
     * Merges [other] onto this progress. For an id done in both, the later
     * time wins. `started` is the union of both sets minus anything done.
     */
    @Suppress("UNCHECKED_CAST")
    operator fun plus(other: Advancements): Advancements {
        val mergedDone = HashMap<String, Long?>(done)
        for ((id, at) in other.done) {
            // Never null, because at is always present; an id done at 5 here and 9 in other keeps
            // 9.
            mergedDone[id] = listOfNotNull(mergedDone[id], at).maxOrNull()
        }
        // Ids done on either side are dropped from started.
        return Advancements(
            done = mergedDone as Map<String, Long>,
            started = (started + other.started) - mergedDone.keys,
        )
    }

    companion object {
        val EMPTY = Advancements(emptyMap(), emptySet())
    }
}
