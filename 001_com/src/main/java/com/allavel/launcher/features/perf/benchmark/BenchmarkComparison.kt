package com.allavel.launcher.features.perf.benchmark

/**
 * Aligned diff of two runs, plus the [flags] that cast doubt on whether the
 * two runs are comparable at all.
 */
data class BenchmarkComparison(
    val before: BenchmarkResult,
    val after: BenchmarkResult,
    /** Positive = improvement; `null` when [before]'s average was not above zero. */
    val avgDeltaPercent: Double?,
    val low1DeltaPercent: Double?,
    val low01DeltaPercent: Double?,
    val flags: Set<BenchmarkFlag>,
    /** Jar files only in [after]. */
    val modsAdded: List<String>,
    /** Jar files only in [before]. */
    val modsRemoved: List<String>,
) {
    /** True unless at least one flag is blocking. */
    val comparable: Boolean get() = flags.none { it.blocking }
}
