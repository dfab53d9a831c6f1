/*
 * Connects the performance features to the game launch lifecycle through the launcher's callbacks.
 * start() runs once to prune stored per-instance history and run GPU detection. tune() then shapes
 * memory, JVM and launcher arguments before a launch, and the GC log path it returns decides
 * whether started() runs the heap watcher next to the startup profiler. exited() files benchmark
 * results and checks failed sessions for graphics-driver errors. Heap records and startup
 * histories live in one persisted store: the watcher and profiler write to it, and tune() reads it
 * on the next launch.
 */
package com.allavel.launcher.features.perf

import com.allavel.launcher.content.ContentKind
import com.allavel.launcher.core.AppServices
import com.allavel.launcher.core.UserMessage
import com.allavel.launcher.core.settings.BetaFeature
import com.allavel.launcher.core.settings.isEnabled
import com.allavel.launcher.core.storage.JsonFileStore
import com.allavel.launcher.features.ingame.inGame
import com.allavel.launcher.features.modtools.boost.PerformanceBoost
import com.allavel.launcher.features.perf.benchmark.BenchmarkRunner
import com.allavel.launcher.game.launch.CrashInfo
import com.allavel.launcher.game.launch.LaunchPerfHooks
import com.allavel.launcher.game.launch.LaunchTuning
import com.allavel.launcher.game.launch.LaunchTuningInput
import com.allavel.launcher.game.launch.LogLevel
import com.allavel.launcher.game.launch.LogSource
import com.allavel.launcher.game.launch.RunningGame
import com.allavel.launcher.i18n.Language
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.instances.Instance
import com.allavel.launcher.ui.components.Formatters
import java.nio.file.Files
import java.nio.file.Path
import java.util.EnumMap
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.io.path.name
import kotlin.text.Charsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Performance beta features, hooked into game launches through [LaunchPerfHooks]: smart memory,
 * the heap watcher, the startup profiler, the GPU driver check and benchmarks.
 */
class PerfServices(private val services: AppServices) : LaunchPerfHooks {

    private val log: Logger = LoggerFactory.getLogger(PerfServices::class.java)

    /**
     * Persisted state keyed by instance id, holding heap records and startup histories; the
     * trailing lambda supplies an empty PerfState as the default.
     */
    val state = JsonFileStore(
        services.paths.root.resolve("performance.json"),
        PerfState.serializer(),
    ) { PerfState() }

    val health = InstanceHealthMonitor(services)
    val preVerify = PreVerify(services)
    val gpu = GpuDriverCheck(services)

    val benchmark = BenchmarkRunner(services.paths.root.resolve("benchmarks"))

    /**
     * Guards start() so its body runs at most once, even if it is called from several threads.
     */
    private val started = AtomicBoolean()
    /**
     * A getter rather than a stored value, so each access sees the settings current at that
     * moment.
     */
    private val settings get() = services.settings.current

    fun start() {
        if (!started.compareAndSet(false, true)) return
        health.start()
        services.scope.launch(Dispatchers.IO) {
            // Ids of instances that exist now, used to prune stored history.
            val live = services.instances.state.value.instances.map { it.id }.toHashSet()
            // Pruning is skipped on an empty list, so an instance list with nothing in it never
            // erases all stored history.
            if (live.isNotEmpty()) {
                // Drop heap history and startup records of instances that no longer exist.
                state.update { s ->
                    s.copy(
                        heap = s.heap.filterKeys { it in live },
                        startups = s.startups.filterKeys { it in live },
                    )
                }
            }
            // Runs on the IO dispatcher after pruning, and only while the beta feature is enabled
            // at start time.
            if (settings.isEnabled(BetaFeature.GPU_DRIVER_CHECK)) gpu.detectOnce()
        }
    }

    /** A launch is starting: pre-verification yields to it. */
    override fun launching(instanceId: String) = preVerify.yieldTo(instanceId)

    /** Adjusts memory and JVM arguments for a launch and collects the info lines and warnings. */
    override fun tune(input: LaunchTuningInput): LaunchTuning {
        // Shadows the settings property on purpose: tuning uses the settings passed with this
        // launch, not the current ones.
        val settings = input.global
        var maxMb = input.maxMemoryMb
        var jvmArgs = input.jvmArgs
        val info = ArrayList<String>()
        val warnings = ArrayList<String>()

        if (settings.isEnabled(BetaFeature.SMART_MEMORY)) {
            val physical = PerformanceBoost.physicalMemoryMb()
            // The pick is computed even when memory was set explicitly, because the warnings and
            // GC flags below also depend on it.
            val pick = pick(input.instance, input.gameDir, input.javaMajor, physical)
            if (input.usesDefaultMemory && settings.performance.smartMemoryDefaults) {
                // The suggestion of a previous session that ran low on memory raises the pick.
                val remembered = state.value.heap[input.instance.id]?.takeIf { it.alarmed }?.suggestMb
                // Takes the larger of the recommendation and a remembered alarm suggestion, then
                // caps it. For example, a pick of 4096, a remembered 6144 and a cap of 5120 give
                // 5120; a null cap means no limit.
                maxMb = maxOf(pick.recommendedMb, remembered ?: 0).coerceAtMost(SmartMemory.capMb(physical) ?: Int.MAX_VALUE)
                info += "Smart memory: ${Formatters.memoryMb(maxMb)} " +
                    "(${pick.reasons.joinToString("; ") { it.resolve(Language.EN) }}" +
                    (if (remembered != null && remembered > pick.recommendedMb)
                        "; last session ran low on memory, so ${Formatters.memoryMb(remembered)}" else "") + ")"
            } else {
                // Explicit values are never changed; they only get warnings.
                SmartMemory.warnings(maxMb, pick, physical).forEach { w ->
                    warnings += "Memory: " + warningText(w, maxMb, pick).resolve(Language.EN)
                }
            }
            // Smart GC flags apply only when no JVM arguments were set.
            if (jvmArgs.isEmpty() && settings.performance.smartGcFlags) {
                // The pick's GC flags replace the empty argument list outright.
                jvmArgs = pick.gcFlags
                info += "Smart JVM flags: ${pick.gcReason.resolve(Language.EN)}"
            }
        }

        val launcherArgs = ArrayList<String>()
        var gcLog: Path? = null
        if (settings.isEnabled(BetaFeature.HEAP_WATCHER)) {
            // An empty result means no GC log is set up, so gcLog stays null and started() will
            // not run the heap watcher.
            val args = GcLog.args(input.javaMajor, jvmArgs)
            if (args.isNotEmpty()) {
                gcLog = input.gameDir.resolve("logs/allavel-gc.log")
                // The parent directory must exist before the game can write the log there.
                Files.createDirectories(gcLog.parent)
                // A stale log from a previous session would feed the watcher old events.
                Files.deleteIfExists(gcLog)
                // GC logging goes into the launcher arguments, so the JVM arguments chosen above
                // stay untouched.
                launcherArgs += args
                info += "Memory watcher: garbage collections are logged to logs/allavel-gc.log"
            }
        }
        if (settings.isEnabled(BetaFeature.GPU_DRIVER_CHECK)) {
            gpu.beforeLaunch()?.let { warnings += it }
        }
        // A non-null result is appended to the launcher arguments as a directory, and the session
        // is noted in the info lines.
        benchmark.consume(input.instance.id)?.let { dir ->
            launcherArgs += dir
            info += "Benchmark: the Allavel Client measures this session once you are in a world " +
                "(results stay on this computer)"
        }
        // The minimum memory is lowered to the final maximum when it exceeds it; for example, a
        // minimum of 4096 with a maximum of 2048 becomes 2048.
        return LaunchTuning(
            maxMb,
            input.minMemoryMb.coerceAtMost(maxMb),
            jvmArgs,
            launcherArgs,
            info,
            warnings,
            gcLog,
        )
    }

    override fun started(game: RunningGame): Job? {
        val settings = this.settings
        // The heap watcher depends only on tune() having set a GC log path, not on the current
        // settings.
        val heapOn = game.tuning.gcLog != null
        val profilerOn = settings.isEnabled(BetaFeature.STARTUP_PROFILER)
        // No coroutine is started when neither feature is active.
        if (!heapOn && !profilerOn) return null
        // Transient instances get no watcher and no history.
        if (services.instances.isTransient(game.instance.id)) return null
        // One parent job with a child coroutine for each feature; cancelling the returned job
        // cancels both, while watchHeap still records its peak in its finally block.
        return services.scope.launch(Dispatchers.IO) {
            if (heapOn) launch { watchHeap(game, game.tuning.gcLog!!) }
            if (profilerOn) launch { profileStartup(game) }
        }
    }

    override fun exited(game: RunningGame, exitCode: Int, crash: CrashInfo?) {
        // A failed benchmark ingest is only logged, so the GPU check below still runs.
        try {
            benchmark.ingest(game.instance.id)
        } catch (e: Throwable) {
            log.warn("Could not file the benchmark result", e)
        }
        // GPU: only when something actually failed. A clean exit proves nothing about graphics.
        if (crash != null && settings.isEnabled(BetaFeature.GPU_DRIVER_CHECK)) {
            // Scans every stored line of the session log, but only lines from the game itself
            // count.
            val looksLikeGl = game.session.log.all().any {
                it.source == LogSource.GAME && GpuDriverRules.isDriverFailure(it.message)
            }
            if (looksLikeGl) gpu.afterGlCrash(game.instance.name)
        }
    }

    // --- smart memory -----------------------------------------------------------------------------

    fun pick(
        instance: Instance,
        gameDir: Path = services.instances.gameDir(instance.id),
        javaMajor: Int? = null,
        physicalMb: Long? = PerformanceBoost.physicalMemoryMb(),
    ): MemoryPick {
        // The value may be null when physical memory is unknown; it is passed on to the
        // recommendation as is.
        val physical = physicalMb
        // Scanning the game directory yields the mod count and shader presence that feed the
        // recommendation.
        val (mods, shaders) = SmartMemory.scanInstance(gameDir)
        return SmartMemory.recommend(
            MemoryInput(physical, mods, instance.loader, instance.minecraftVersion, javaMajor, shaders),
        )
    }

    /**
     * Turns each warning kind into localized text; the two warnings about need also show the
     * recommended amount.
     */
    fun warningText(warning: MemoryWarning, maxMb: Int, pick: MemoryPick): UiText = when (warning) {
        MemoryWarning.TOO_MUCH_FOR_PC ->
            UiText.of(PerfStrings.warnTooMuchForPc, Formatters.memoryMb(maxMb))
        MemoryWarning.FAR_ABOVE_NEED ->
            UiText.of(PerfStrings.warnFarAboveNeed, Formatters.memoryMb(maxMb), Formatters.memoryMb(pick.recommendedMb))
        MemoryWarning.BELOW_NEED ->
            UiText.of(PerfStrings.warnBelowNeed, Formatters.memoryMb(maxMb), Formatters.memoryMb(pick.recommendedMb))
    }

    /** Sets the instance's maximum memory; the minimum is lowered with it when it would exceed it. */
    fun applyMemory(instanceId: String, mb: Int) {
        services.instances.updateSettings(instanceId) {
            // The positional copy sets the minimum first, then the maximum; an unset minimum falls
            // back to the global default before it is capped. For example, a minimum of 3072
            // applied with 2048 becomes 2048.
            it.copy((it.minMemoryMb ?: settings.defaultMinMemoryMb).coerceAtMost(mb), mb)
        }
    }

    // --- heap watchdog ----------------------------------------------------------------------------

    /**
     * Polls the GC log while the game runs. When the game ends or the watch is cancelled, the
     * observed peak is still recorded inside [NonCancellable].
     */
    internal suspend fun watchHeap(game: RunningGame, file: Path) {
        val tail = LogTail(file)
        // The pressure tracker is given the game's maximum memory and the system cap used to bound
        // its suggestions.
        val pressure = HeapPressure(game.maxMemoryMb, SmartMemory.capMb(PerformanceBoost.physicalMemoryMb()))
        // Holds the most recent fresh alarm, whose suggestion is preferred when the record is
        // written.
        var alarm: HeapAlarm? = null

        // Reads the GC log to its end, raising the warning for every fresh alarm.
        fun drain() {
            // Each read continues where the previous one stopped, so every line is processed once.
            for (gcLine in tail.read()) {
                // Lines that do not parse as GC events are skipped.
                val event = GcLog.parse(gcLine) ?: continue
                pressure.observe(event)?.let { fresh ->
                    alarm = fresh
                    onHeapAlarm(game, fresh)
                }
            }
        }

        try {
            // Polls every HEAP_POLL_MS while the process lives; the final drain in finally picks
            // up lines written between the last poll and the exit.
            while (game.process.isAlive) {
                delay(HEAP_POLL_MS)
                drain()
            }
        } finally {
            // NonCancellable lets the final drain and the state update finish even when the job
            // was cancelled.
            withContext(NonCancellable) {
                // A failing read must not prevent the heap record that follows.
                runCatching { drain() }
                // A peak of zero means no GC event was seen, so no record is written and the old
                // one stays.
                if (pressure.peakMb > 0) {
                    // The suggestion comes from the last alarm, else is computed from the peak
                    // when the session alarmed, else is null; tune() later uses it only for
                    // alarmed records.
                    val record = HeapRecord(
                        pressure.peakMb,
                        game.maxMemoryMb,
                        System.currentTimeMillis(),
                        pressure.alarmed,
                        alarm?.suggestMb
                            ?: HeapPressure.suggestMb(pressure.peakMb, game.maxMemoryMb, null).takeIf { pressure.alarmed },
                    )
                    // Replaces any earlier heap record of this instance; only the latest session
                    // is kept.
                    state.update { s -> s.copy(heap = s.heap + (game.instance.id to record)) }
                    game.line(
                        "Memory watcher: live data peaked at ${Formatters.memoryMb(pressure.peakMb)} " +
                            "of ${Formatters.memoryMb(game.maxMemoryMb)}",
                        LogLevel.INFO,
                    )
                }
            }
        }
    }

    private fun onHeapAlarm(game: RunningGame, alarm: HeapAlarm) {
        val used = Formatters.memoryMb(alarm.afterMb)
        val max = Formatters.memoryMb(alarm.maxMb)
        // Writes a warning into the session log, adding the suggested amount when there is one.
        game.line(
            "Memory watcher: $used of $max still in use after garbage collection; " +
                "the game is close to its memory limit" +
                (alarm.suggestMb?.let { ", ${Formatters.memoryMb(it)} is suggested for the next launch" } ?: ""),
            LogLevel.WARN,
        )
        val suggest = alarm.suggestMb
        val text = if (suggest != null)
            UiText.of(PerfStrings.heapLowSuggest, game.instance.name, used, max, Formatters.memoryMb(suggest))
        else UiText.of(PerfStrings.heapLow, game.instance.name, used, max)
        // The notification carries an action only when there is a suggestion; accepting it applies
        // that amount as the instance's maximum memory.
        services.notifier.show(
            UserMessage(
                text,
                false,
                suggest?.let {
                    UserMessage.Action(UiText.of(PerfStrings.useMemoryNextTime, Formatters.memoryMb(it))) {
                        applyMemory(game.instance.id, it)
                    }
                },
                true,
            ),
        )
        if (settings.performance.heapWarningInGame) {
            // A failed push to the running game is ignored so it cannot break the watcher's drain
            // loop.
            runCatching { services.inGame.pushToGame(game.instance.id, "heap", buildJsonObject {
                put("usedMb", alarm.afterMb)
                put("maxMb", alarm.maxMb)
                suggest?.let { put("suggestMb", it) }
            }) }
        }
    }

    // --- startup profiler -------------------------------------------------------------------------

    /** Follows the game's log until it is loaded, exits or 15 minutes have passed, then files a
     *  startup record and reports it. */
    internal suspend fun profileStartup(game: RunningGame) {
        // Maps each phase seen to its milliseconds since launch.
        val seen = EnumMap<StartupPhase, Long>(StartupPhase::class.java)
        // Index of the next log line to read, so each pass only reads new lines.
        var cursor = 0L

        // 900_000 ms is the 15-minute limit; reaching LOADED, the process exiting, or that limit
        // ends the loop.
        while (game.process.isAlive && !seen.containsKey(StartupPhase.LOADED) &&
            System.currentTimeMillis() - game.startedAt < 900_000L
        ) {
            delay(PROFILE_POLL_MS)
            val now = System.currentTimeMillis()
            for (line in game.session.log.since(cursor)) {
                // The cursor moves past every line, including those not from the game.
                cursor = line.index + 1L
                if (line.source == LogSource.GAME) {
                    // The log timestamp is preferred, with the poll time as fallback; the elapsed
                    // value is clamped to at least zero.
                    StartupProfiler.observe(
                        seen,
                        line.message,
                        ((line.timestamp ?: now) - game.startedAt).coerceAtLeast(0L),
                    )
                }
            }
        }

        // Without a LOADED phase, nothing is recorded or reported.
        val loadedMs = seen[StartupPhase.LOADED] ?: return
        // Sorted jar names, matched case-insensitively; any failure gives an empty list.
        val mods = runCatching {
            val dir = game.gameDir.resolve(ContentKind.MODS.folder)
            if (!Files.isDirectory(dir)) emptyList()
            else Files.list(dir).use { s ->
                s.map { it.name }.filter { it.endsWith(".jar", true) }.sorted().toList()
            }
        }.getOrElse { emptyList() }
        // Per-mod times are read only for loaders that StartupProfiler says write a debug log.
        val modTimes = if (StartupProfiler.hasDebugLog(game.instance.loader))
            readModTimes(game.gameDir.resolve("logs/debug.log"), game.startedAt)
        else emptyList()
        val record = StartupRecord(
            System.currentTimeMillis(),
            loadedMs,
            seen.toMap(),
            mods,
            modTimes,
        )
        // The history is read before the update, so the comparison below excludes the new record.
        val history = state.value.startups[game.instance.id].orEmpty()
        // Keeps only the 10 newest startups per instance.
        state.update { s ->
            s.copy(startups = s.startups + (game.instance.id to (history + record).takeLast(10)))
        }
        game.line(
            "Startup took ${seconds(loadedMs)}" +
                seen.entries.filter { it.key != StartupPhase.LOADED }
                    .joinToString("") { " · ${it.key.name.lowercase()} ${seconds(it.value)}" } +
                (if (modTimes.isNotEmpty()) modTimes.take(3).joinToString(prefix = " · slowest: ") {
                    "${it.modId} ${seconds(it.millis)}"
                } else ""),
            LogLevel.INFO,
        )
        // A non-null result means this startup counts as slow compared with the earlier ones, and
        // a warning line follows.
        StartupProfiler.compare(record, history)?.let { slow ->
            game.line(
                "Startup was ${seconds(slow.slowerByMs)} slower than usual (${seconds(slow.usualMs)})" +
                    (if (slow.addedSince.isNotEmpty())
                        slow.addedSince.joinToString(prefix = "; mods added since the fastest startup: ")
                    else ""),
                LogLevel.WARN,
            )
        }
    }

    /** Per-mod load times from the debug log of the session that just ended, reading at most
     *  [MAX_DEBUG_LINES] lines. */
    private fun readModTimes(file: Path, startedAt: Long): List<ModTime> =
        runCatching {
            // The return exits readModTimes directly, because runCatching is inline.
            if (!Files.isRegularFile(file)) return emptyList()
            // A file older than this launch belongs to an older session.
            if (Files.getLastModifiedTime(file).toMillis() < startedAt) return emptyList()
            // Reading stops after MAX_DEBUG_LINES, and useLines closes the reader afterwards.
            Files.newBufferedReader(file, Charsets.UTF_8).useLines { StartupProfiler.modTimes(it.take(MAX_DEBUG_LINES)) }
        }.getOrElse { emptyList() }

    companion object {
        const val HEAP_POLL_MS = 2_000L
        const val PROFILE_POLL_MS = 500L
        /** Upper bound on the debug log lines read for mod load times. */
        const val MAX_DEBUG_LINES = 400_000

        /**
         * Locale.ROOT keeps a dot as the decimal mark; for example, 1500 gives "1.5 s" and 12345
         * gives "12.3 s".
         */
        fun seconds(ms: Long): String =
            String.format(Locale.ROOT, "%.1f s", ms / 1000.0)
    }
}

/** The launcher's one [PerfServices]. */
val AppServices.perf: PerfServices
    get() = feature(PerfServices::class) { PerfServices(this) }
