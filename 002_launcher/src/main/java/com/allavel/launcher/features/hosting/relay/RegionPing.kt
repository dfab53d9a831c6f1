package com.allavel.launcher.features.hosting.relay

/** Latence mesurée vers un relai (médiane), null si injoignable. */
data class RegionPing(val region: RelayRegion, val millis: Long?)
