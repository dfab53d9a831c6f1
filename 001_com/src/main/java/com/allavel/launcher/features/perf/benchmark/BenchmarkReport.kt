package com.allavel.launcher.features.perf.benchmark

import kotlin.math.abs
import kotlinx.serialization.json.Json

/**
 * Parsing reports and comparing runs.
 *
 * Parsing is deliberately lenient: a damaged file must yield "not a run",
 * never an exception.
 */
object BenchmarkReport {
    /** Unknown keys are ignored and lenient syntax is accepted. */
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    /** The maxFps value at or above which a run counts as unlimited. */
    const val UNLIMITED_FPS = 260

    /** A run averaging within this fraction of its cap measures the cap. */
    private const val CAP_REACHED = 0.95

    /** Largest relative difference between counted and game FPS that is still accepted. */
    private const val FPS_TOLERANCE = 0.2

    fun parse(text: String): BenchmarkResult? {
        if (text.isBlank()) return null
        // Any decode failure becomes null rather than an exception.
        val result = runCatching { json.decodeFromString(BenchmarkResult.serializer(), text) }.getOrNull()
            ?: return null
        // A report without frames carries no benchmark, whatever else it says.
        return result.takeIf { it.stats.frames > 0 }
    }

    /**
     * Was this run pressed against its cap — i.e. does its FPS value measure
     * the cap rather than the work behind it? V-Sync runs are capped by
     * definition, whatever their recorded maxFps says.
     */
    fun capped(run: BenchmarkResult): Boolean = run.vsync ||
        (run.maxFps < UNLIMITED_FPS && run.stats.avgFps >= run.maxFps * CAP_REACHED)

    fun compare(
        before: BenchmarkResult,
        after: BenchmarkResult,
        /** Which changed jar file names may differ without flagging ModSet. */
        expectedModChanges: (String) -> Boolean = { false },
    ): BenchmarkComparison {
        val flags = mutableSetOf<BenchmarkFlag>()
        if (capped(before)) flags += BenchmarkFlag.CAPPED_BEFORE
        if (capped(after)) flags += BenchmarkFlag.CAPPED_AFTER
        if (before.renderDistance != after.renderDistance) flags += BenchmarkFlag.RENDER_DISTANCE
        // Loader names match case-insensitively, but mc must match exactly.
        if (before.mc != after.mc || !before.loader.equals(after.loader, ignoreCase = true)) {
            flags += BenchmarkFlag.VERSION
        }
        // Sets make duplicate entries and list order irrelevant to the diff.
        val beforeMods = before.modFiles.toSet()
        val afterMods = after.modFiles.toSet()
        val added = (afterMods - beforeMods).sorted()
        val removed = (beforeMods - afterMods).sorted()
        val changes = added + removed
        // Added and removed names go through the same predicate. With no changes at all, MOD_SET
        // is never set.
        if (changes.any { change -> !expectedModChanges(change) }) flags += BenchmarkFlag.MOD_SET
        if (before.interrupted || after.interrupted) flags += BenchmarkFlag.INTERRUPTED
        if (disagrees(before) || disagrees(after)) flags += BenchmarkFlag.FPS_DISAGREES
        if (before.seconds != after.seconds) flags += BenchmarkFlag.DIFFERENT_LENGTH
        if (before.modVersion != after.modVersion) flags += BenchmarkFlag.CLIENT_VERSION

        return BenchmarkComparison(
            before = before,
            after = after,
            avgDeltaPercent = delta(before.stats.avgFps, after.stats.avgFps),
            low1DeltaPercent = delta(before.stats.low1Fps, after.stats.low1Fps),
            low01DeltaPercent = delta(before.stats.low01Fps, after.stats.low01Fps),
            flags = flags,
            modsAdded = added,
            modsRemoved = removed,
        )
    }

    private fun disagrees(run: BenchmarkResult): Boolean {
        val counted = run.countedFpsMean ?: return false
        val game = run.gameFpsMean ?: return false
        // Absent or non-positive means give nothing to judge, so the run is not flagged.
        if (counted <= 0.0 || game <= 0.0) return false
        // Difference is measured against the larger mean, so 50 vs 40 gives 10/50 = 0.2 and is
        // still accepted, while 60 vs 40 gives about 0.33 and is flagged.
        return abs(counted - game) / maxOf(counted, game) > FPS_TOLERANCE
    }

    /**
     * Example: 100 before and 110 after gives +10.0. A before value of zero or less yields null
     * instead of dividing by it.
     */
    private fun delta(before: Double, after: Double): Double? =
        if (before <= 0.0) null else ((after - before) / before) * 100.0
}
