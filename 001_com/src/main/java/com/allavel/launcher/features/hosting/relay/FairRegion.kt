package com.allavel.launcher.features.hosting.relay

/**
 * The region [RegionLatency.fairest] picks: its id, the worst latency among the members who
 * measured it, and how many members did.
 */
data class FairRegion(
    val regionId: String,
    val worstMs: Long,
    val measured: Int,
)
