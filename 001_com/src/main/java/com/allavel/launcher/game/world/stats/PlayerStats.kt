package com.allavel.launcher.game.world.stats

data class PlayerStats(val categories: Map<String, Map<String, Long>>) {

    /**
     * Stored keys carry the "minecraft:" prefix, so category("mined") reads "minecraft:mined". A
     * missing category gives an empty map.
     */
    fun category(name: String): Map<String, Long> = categories["minecraft:$name"].orEmpty()

    /**
     * A missing custom stat counts as 0 and never as null.
     */
    fun custom(name: String): Long = category("custom")["minecraft:$name"] ?: 0L

    /** Sums every entry of a category (e.g. "mined"). */
    fun total(name: String): Long = category(name).values.sum()

    /** Play time in ticks: play_time when present, otherwise play_one_minute. */
    val playTicks: Long get() = custom("play_time").takeIf { it > 0 } ?: custom("play_one_minute")

    val deaths: Long get() = custom("deaths")

    /**
     * A mob_kills of 0 or missing falls back to the sum of the "killed" category.
     */
    val mobKills: Long get() = custom("mob_kills").takeIf { it > 0 } ?: total("killed")

    val blocksMined: Long get() = total("mined")

    val itemsCrafted: Long get() = total("crafted")

    /** Distance custom stats (name ends with _one_cm), sorted by travelled amount descending. */
    val distances: List<Pair<String, Long>>
        get() = category("custom").filterKeys { it.endsWith("_one_cm") }
            .filterValues { it > 0 }
            .toList()
            .sortedByDescending { it.second }

    /** Top-N positive entries of a category, highest first. */
    fun top(name: String, n: Int = 10): List<Pair<String, Long>> =
        category(name).filterValues { it > 0 }.toList().sortedByDescending { it.second }.take(n)

    /** Sums the stats of two players into one aggregate. */
    infix fun plus(other: PlayerStats): PlayerStats {
        val out = HashMap<String, HashMap<String, Long>>()
        // Categories and keys from either side are kept. A key in both is added, e.g. 5 + 3 = 8.
        // The sum is a plain Long and can overflow.
        for (src in listOf(this, other)) for ((cat, values) in src.categories) {
            val m = out.getOrPut(cat) { HashMap() }
            for ((k, v) in values) m[k] = (m[k] ?: 0L) + v
        }
        return PlayerStats(out)
    }

    companion object {
        val EMPTY = PlayerStats(emptyMap())
    }
}
