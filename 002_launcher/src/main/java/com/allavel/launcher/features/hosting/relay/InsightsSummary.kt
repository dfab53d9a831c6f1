package com.allavel.launcher.features.hosting.relay

/** Relay totals: connections, players, blocked attempts, bytes and per-country counts. */
data class InsightsSummary(
    val connections: Int,
    val players: Int,
    val blocked: Int,
    val bytes: Long,
    val countries: List<Pair<String, Int>>,
)
