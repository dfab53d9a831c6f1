package com.allavel.launcher.features.perf

import com.allavel.launcher.game.loaders.LoaderType
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.util.Locale

/** Startup phase timings, read from the game's console output and debug log. */
object StartupProfiler {
    const val WATCH_LIMIT_MS: Long = 15 * 60 * 1000L

    const val HISTORY = 10

    /** Most mods reported by [modTimes], slowest first. */
    const val TOP_MODS = 12

    /** Only Forge and NeoForge write the debug.log that [modTimes] reads. */
    fun hasDebugLog(loader: LoaderType): Boolean =
        loader == LoaderType.FORGE || loader == LoaderType.NEOFORGE

    private val MODS_FOUND = Regex("^Loading \\d+ mods")

    /**
     * Only the time of day is captured, and the date part is discarded.
     */
    private val DEBUG_LINE = Regex(
        """^\[\d{2}[A-Za-z]{3}\d{4} (\d{2}:\d{2}:\d{2}\.\d{3})] \[[^\]]*] \[[^\]]*]: (.*)$"""
    )
    private val MOD_START = Regex("""^(?:Loading|Constructing) mod instance ([a-z][a-z0-9_.-]{0,63})""")
    private val MOD_END = Regex("""^(?:Loaded|Constructed) mod instance ([a-z][a-z0-9_.-]{0,63})""")
    private val TIME = DateTimeFormatter.ofPattern("HH:mm:ss.SSS", Locale.ROOT)

    /** The phase a console line betokens, or null for lines of no interest. */
    fun phaseOf(message: String): StartupPhase? = when {
        message.startsWith("Backend library: LWJGL") || message.startsWith("LWJGL Version: ") ->
            StartupPhase.WINDOW
        message.startsWith("Setting user: ") -> StartupPhase.GAME_INIT
        MODS_FOUND.containsMatchIn(message) -> StartupPhase.MODS_FOUND
        message.contains("Sound engine started") -> StartupPhase.LOADED
        else -> null
    }

    /** Record [message]'s phase into [phases] at [atMs].
     *
     *  The first message seen stamps the LOADER phase. Only the first line of
     *  [message] is matched. Every phase keeps its first time except LOADED,
     *  which takes the latest. */
    fun observe(phases: MutableMap<StartupPhase, Long>, message: String, atMs: Long) {
        // Any message stamps LOADER, even one with no phase of its own.
        phases.putIfAbsent(StartupPhase.LOADER, atMs)
        val phase = phaseOf(message.lineSequence().firstOrNull() ?: "") ?: return
        if (phase == StartupPhase.LOADED || phase !in phases) {
            phases[phase] = atMs
        }
    }

    /**
     * Per-mod construction times read from a Forge-family `debug.log`.
     *
     * Each mod's time runs from its first start marker to each end marker and
     * is summed per id. The log carries only the time of day, so a finish
     * earlier than its start is taken to have crossed midnight. */
    fun modTimes(debugLog: Sequence<String>): List<ModTime> {
        val open = mutableMapOf<String, Long>()
        val totals = mutableMapOf<String, Long>()
        for (line in debugLog) {
            val match = DEBUG_LINE.find(line) ?: continue
            // Milliseconds since midnight. An unparsable time drops the line rather than failing
            // the scan.
            val atMs = runCatching { LocalTime.parse(match.groupValues[1], TIME).toNanoOfDay() / 1_000_000 }
                .getOrNull() ?: continue
            val message = match.groupValues[2]
            val started = MOD_START.find(message)
            if (started != null) {
                open.putIfAbsent(started.groupValues[1], atMs) // a mod loaded twice keeps its first start
                continue
            }
            // The open start is never removed, so each repeated end marker adds another span from
            // the same first start. A wrap is corrected by one day: start 23:59:59.000 (86399000)
            // and end 00:00:01.000 (1000) give 2000 ms.
            MOD_END.find(message)?.let { found ->
                open[found.groupValues[1]]?.let { start ->
                    val elapsed = if (atMs >= start) atMs - start else atMs + 86_400_000 - start
                    totals.merge(found.groupValues[1], elapsed) { a, b -> a + b }
                }
            }
        }
        return totals.entries.sortedByDescending { it.value }
            .take(TOP_MODS).map { ModTime(it.key, it.value) }
    }

    /** Judge [current] against the earlier records.
     *
     *  Needs two earlier startups, and [current] has to be slower than the
     *  median by at least ten seconds and by at least three tenths. Mods
     *  reported are those not present in the fastest earlier startup. */
    fun compare(current: StartupRecord, earlier: List<StartupRecord>): StartupComparison? {
        if (earlier.size < 2) return null
        val sorted = earlier.map { it.totalMs }.sorted()
        // With an even count this takes the upper of the two middle values, e.g. index 2 of four.
        val median = sorted[sorted.size / 2]
        val slower = current.totalMs - median
        // Integer form of "at least 1.3 times the median", with no floating point. Median 40000
        // and current 52000 pass exactly (520000 vs 520000, and 12000 slower).
        if (slower < 10_000L || current.totalMs * 10 < median * 13) return null
        // Never empty here, since at least two records passed the check above.
        val settled = earlier.minBy { it.totalMs }.mods.toSet()
        return StartupComparison(median, slower, current.mods.filter { it !in settled })
    }
}
