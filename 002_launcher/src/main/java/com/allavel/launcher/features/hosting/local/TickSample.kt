package com.allavel.launcher.features.hosting.local

/** Un TPS/MSPT mesuré via tick query, Paper TPS ou Spark. */
data class TickSample(
    val tps: Double,
    val mspt: Double?,
    val at: Long,
    /** Indique le mécanisme qui a produit le sample. */
    val source: Source,
) {
    /**
     * Samples come from exactly these three mechanisms; a new one needs another constant.
     */
    enum class Source { TICK_QUERY, PAPER_TPS, SPARK }
}
