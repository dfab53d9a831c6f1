package com.allavel.launcher.features.perf.benchmark

/**
 * Два отчёта, сведённые в сравнение.
 */
data class BenchmarkComparison(
    val before: BenchmarkResult,
    val after: BenchmarkResult,
    /** Дельты в процентах "после к до"; null там, где не из чего было считать. */
    val avgDeltaPercent: Double?,
    val low1DeltaPercent: Double?,
    val low01DeltaPercent: Double?,
    val flags: Set<BenchmarkFlag>,
    val modsAdded: List<String>,
    val modsRemoved: List<String>,
) {
    /** Сравнение равноправно, если среди флагов нет ни одного блокирующего. */
    val comparable: Boolean get() = flags.none { it.blocking }
}
