/*
 * Serializable per-second sample holding a counted value and a game frame rate, both zero by
 * default.
 */
package com.allavel.launcher.features.perf.benchmark

import kotlinx.serialization.Serializable

@Serializable
data class BenchmarkSecond(
    val counted: Int = 0,
    val gameFps: Int = 0,
)
