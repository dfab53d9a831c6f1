package com.allavel.launcher.features.hosting.local

/**
 * A tick-rate observation, whatever its actual source.
 *
 * TPS is ticks per second, MSPT milliseconds per tick; [mspt] is `null` when
 * the source gives no MSPT.
 */
data class TickSample(
    val tps: Double,
    val mspt: Double?,
    val at: Long,
    val source: Source,
) {
    /**
     * Records where the sample came from; tps and mspt mean the same for every source.
     */
    enum class Source {
        TICK_QUERY,

        PAPER_TPS,

        SPARK,
    }
}
