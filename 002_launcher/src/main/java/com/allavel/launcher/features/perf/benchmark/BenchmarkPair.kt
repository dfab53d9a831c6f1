package com.allavel.launcher.features.perf.benchmark

/** Прогон "до" и прогон "после". */
data class BenchmarkPair(
    val before: BenchmarkResult,
    val after: BenchmarkResult,
    val byAppliedSet: Boolean,
)
