/*
 * Serializable snapshot of one heap record and a list of startup records per string key, both
 * empty by default.
 */
package com.allavel.launcher.features.perf

import kotlinx.serialization.Serializable

@Serializable
data class PerfState(
    val heap: Map<String, HeapRecord> = emptyMap(),
    val startups: Map<String, List<StartupRecord>> = emptyMap(),
)
