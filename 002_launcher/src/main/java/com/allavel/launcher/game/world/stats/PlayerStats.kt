package com.allavel.launcher.game.world.stats

/**
 * One player's stats grid: stat category (`minecraft:custom`,
 * `…:mined`, `…:killed`, …) to a map of stat key
 * (`minecraft:play_time`, `…:minecraft:stone`, …) to its value.
 * Raw vanilla units — custom times/distances are in ticks and
 * centimetres.
 *
 * Missing categories read as empty and missing stat keys read as 0.
 */
data class PlayerStats(val categories: Map<String, Map<String, Long>>) {

    /** The flat stat map for the bare category name (`"mined"` =>
     *  `…:mined`). Empty when the category is missing. */
    fun category(name: String): Map<String, Long> =
        categories["minecraft:$name"].orEmpty()

    /** A bare `minecraft:custom` stat by name (`"play_time"`), 0 if
     *  absent. */
    fun custom(name: String): Long = category("custom")["minecraft:$name"] ?: 0

    /** The sum of every stat in a category — the natural "total" for
     *  blocks mined / items crafted / mobs killed. */
    fun total(name: String): Long = category(name).values.sum()

    /** Play time in ticks, preferring `play_time` and falling back to
     *  the `play_one_minute` key. */
    val playTicks: Long
        get() = custom("play_time").let { if (it > 0) it else custom("play_one_minute") }

    val deaths: Long get() = custom("deaths")

    /** Overall mobs killed: the `mob_kills` total, else the sum of the
     *  per-type `killed` category, else 0. */
    val mobKills: Long
        get() = custom("mob_kills").let { if (it > 0) it else total("killed") }

    /**
     * Sums the per-block counts, for example stone 3 + dirt 1 = 4.
     */
    val blocksMined: Long get() = total("mined")
    val itemsCrafted: Long get() = total("crafted")

    /** Every non-zero `…_one_cm` distance stat (walked, sprinted,
     *  fallen, …) as raw centimetre values, biggest first. */
    val distances: List<Pair<String, Long>>
        get() =
            category("custom").filter { it.key.endsWith("_one_cm") && it.value > 0 }
                .toList().sortedByDescending { it.second }

    /** Top [n] entries of a stat category by value. */
    fun top(name: String, n: Int = 10): List<Pair<String, Long>> =
        category(name).filterValues { it > 0 }.toList()
            .sortedByDescending { it.second }.take(n)

    /** Per-key sum of two grids — used to roll every player's stats up
     *  into a world total. */
    operator fun plus(other: PlayerStats): PlayerStats {
        // A fresh map is built, so neither operand's maps are changed, and categories found in
        // only one grid are carried over unchanged.
        val out = HashMap<String, HashMap<String, Long>>()
        for (src in listOf(this, other)) {
            for ((cat, m) in src.categories) {
                val dst = out.getOrPut(cat) { HashMap() }
                // Keys missing on one side count as 0. For example, stone 3 + stone 2 and dirt 1
                // gives stone 5 and dirt 1. Long addition wraps silently on overflow.
                for ((k, v) in m) dst[k] = (dst[k] ?: 0L) + v
            }
        }
        return PlayerStats(out)
    }

    companion object {
        /**
         * EMPTY + s holds the same entries as s, so it can seed a fold over every player.
         */
        val EMPTY = PlayerStats(emptyMap())
    }
}
