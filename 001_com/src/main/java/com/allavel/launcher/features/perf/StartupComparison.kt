package com.allavel.launcher.features.perf

/**
 * A startup judged slow by [StartupProfiler.compare]: the usual (median) time, how much slower this
 * one was, and the mods not present in the fastest earlier startup.
 */
data class StartupComparison(
    val usualMs: Long,
    val slowerByMs: Long,
    val addedSince: List<String>,
)
