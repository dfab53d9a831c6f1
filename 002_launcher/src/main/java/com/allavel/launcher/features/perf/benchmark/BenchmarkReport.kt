package com.allavel.launcher.features.perf.benchmark

import kotlinx.serialization.json.Json

/**
 * Разбор отчёта замера и сравнение двух таких отчётов.
 */
object BenchmarkReport {

    /** Значение maxFps, начиная с которого лимита кадров нет. */
    const val UNLIMITED_FPS = 260

    /**
     * Доля потолка fps, начиная с которой прогон считается упёршимся в лимит.
     */
    private const val CAP_REACHED = 0.95

    /**
     * Относительное расхождение двух счётчиков fps, начиная с которого замеру не веришь.
     */
    private const val FPS_TOLERANCE = 0.20

    /** Разбор файла; null там, где отчёта по сути нет. */
    fun parse(text: String): BenchmarkResult? {
        if (text.isBlank()) return null
        // Any decode failure yields null instead of throwing; unknown keys are ignored by the
        // shared json.
        val run = runCatching { json.decodeFromString<BenchmarkResult>(text) }.getOrNull()
            ?: return null
        return run.takeIf { it.stats.frames > 0 } // отчёт без единого кадра выборки не дал
    }

    /**
     * Упёрлись в потолок: включена вертикальная синхронизация либо средний fps дошёл до лимита.
     */
    fun capped(run: BenchmarkResult): Boolean = when {
        run.vsync -> true
        // Vsync is checked first, so it counts as capped whatever maxFps says. At or above
        // UNLIMITED_FPS there is no limit to hit.
        run.maxFps >= UNLIMITED_FPS -> false
        else -> run.stats.avgFps >= run.maxFps * CAP_REACHED
    }

    /**
     * [expectedModChanges] отмечает ожидаемые перемены в модах: только неожиданные дают
     * [BenchmarkFlag.MOD_SET].
     *
     * Флаги копятся все разом, а не до первого несогласия.
     */
    fun compare(
        before: BenchmarkResult,
        after: BenchmarkResult,
        expectedModChanges: (name: String) -> Boolean = { false },
    ): BenchmarkComparison {
        val flags = mutableSetOf<BenchmarkFlag>()

        if (capped(before)) flags += BenchmarkFlag.CAPPED_BEFORE
        if (capped(after)) flags += BenchmarkFlag.CAPPED_AFTER

        if (before.renderDistance != after.renderDistance) flags += BenchmarkFlag.RENDER_DISTANCE
        // mc must match exactly; the loader name ignores case.
        if (before.mc != after.mc || !before.loader.equals(after.loader, ignoreCase = true)) {
            flags += BenchmarkFlag.VERSION
        }

        // Разница наборов модов, в отсортированном виде.
        val beforeMods = before.modFiles.toSet()
        val afterMods = after.modFiles.toSet()
        val added = (afterMods - beforeMods).sorted()
        val removed = (beforeMods - afterMods).sorted()
        // One unexpected added or removed file sets MOD_SET. With the default predicate, any
        // change does.
        if ((added + removed).any { !expectedModChanges(it) }) flags += BenchmarkFlag.MOD_SET

        if (before.interrupted || after.interrupted) flags += BenchmarkFlag.INTERRUPTED
        if (disagrees(before) || disagrees(after)) flags += BenchmarkFlag.FPS_DISAGREES
        // Lengths must match exactly; any difference in seconds sets this flag.
        if (before.seconds != after.seconds) flags += BenchmarkFlag.DIFFERENT_LENGTH
        if (before.modVersion != after.modVersion) flags += BenchmarkFlag.CLIENT_VERSION

        // A delta is null when its "before" value is not positive. Example: avg 80 then 100 gives
        // 25.0.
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

    /** Изменение в процентах "после к до"; null, если "до" не положительное и дельту брать не из чего. */
    private fun delta(before: Double, after: Double): Double? =
        if (before <= 0.0) null else (after - before) / before * 100.0

    /**
     * Два счётчика fps в отчёте разошлись больше чем на [FPS_TOLERANCE].
     */
    private fun disagrees(run: BenchmarkResult): Boolean {
        // A missing or non-positive counter skips the check instead of flagging.
        val counted = run.countedFpsMean ?: return false
        val game = run.gameFpsMean ?: return false
        if (counted <= 0.0 || game <= 0.0) return false
        // Example: counted 100, game 75 gives 25 / 100 = 0.25, above 0.20, so they disagree.
        return kotlin.math.abs(counted - game) / maxOf(counted, game) > FPS_TOLERANCE
    }

    private val json = Json { ignoreUnknownKeys = true; isLenient = true }
}
