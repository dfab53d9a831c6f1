/*
 * Data for one startup measurement: a total in milliseconds plus per-phase times, mod names and
 * slowest-mod timings.
 */
package com.allavel.launcher.features.perf

import kotlinx.serialization.Serializable

/**
 * With kotlinx.serialization, the default empty collections let input without phases, mods or
 * slowest still decode.
 */
@Serializable
data class StartupRecord(
    val at: Long,
    val totalMs: Long,
    val phases: Map<StartupPhase, Long> = emptyMap(),
    val mods: List<String> = emptyList(),
    val slowest: List<ModTime> = emptyList(),
)
