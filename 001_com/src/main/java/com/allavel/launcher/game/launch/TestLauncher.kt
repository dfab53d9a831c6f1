package com.allavel.launcher.game.launch

import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.UserFacingException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.concurrent.CancellationException
import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import org.slf4j.LoggerFactory

/**
 * Launches an instance to validate it and watches it until it reaches the main menu, crashes or times out.
 *
 * The success point is [MainMenuSignal] in the game log; the crash watch is [newCrashReport] in the
 * instance's game directory. The whole game log (and any crash report) is written to [outDir] so the
 * user can review the outcome afterwards.
 */
class TestLauncher(
    private val launcher: LaunchService,
    /** The instance's game directory; the crash watch reads its `crash-reports` folder. */
    private val gameDir: (instanceId: String) -> Path,
    private val outDir: Path,
    /** Minimizes the game window once it appears. On by default; the `allavel.testLaunch.minimize=false`
     *  system property turns it off. Only done where [WindowsWindows] is available. */
    private val minimizeWindow: Boolean = System.getProperty("allavel.testLaunch.minimize") != "false",
) {
    private val log = LoggerFactory.getLogger(TestLauncher::class.java)
    private val mutex = Mutex()
    private val _active = MutableStateFlow<String?>(null)

    /** The id of the instance under test, or `null`. */
    val active: StateFlow<String?> = _active.asStateFlow()
    val busy: Boolean get() = mutex.isLocked

    /**
     * Launches [instanceId] and determines its outcome. [onStatus] observes phase changes so the UI can
     * show it. If the caller's coroutine is cancelled, the game is stopped and the cancellation propagates.
     *
     * @throws UserFacingException if another test is already running.
     */
    suspend fun run(
        instanceId: String,
        account: LaunchAccount,
        timeout: Duration = DEFAULT_TIMEOUT,
        label: String = instanceId,
        onStatus: (TestLaunchStatus) -> Unit = {},
    ): TestOutcome {
        // tryLock does not suspend, so a second caller fails at once with the busy message instead
        // of queueing behind the running test.
        if (!mutex.tryLock()) throw UserFacingException(UiText.of(TestLaunchStrings.busy))
        _active.value = instanceId
        return try {
            supervise(instanceId, account, timeout, label, onStatus)
        } finally {
            // Cleared before unlocking; otherwise a run that takes the lock in between could set
            // its id and then have it wiped here.
            _active.value = null
            mutex.unlock()
        }
    }

    private suspend fun supervise(
        instanceId: String,
        account: LaunchAccount,
        timeout: Duration,
        label: String,
        onStatus: (TestLaunchStatus) -> Unit,
    ): TestOutcome {
        val session = launcher.launch(instanceId, account)
        val dir = gameDir(instanceId)
        return try {
            coroutineScope {
                var spawnedAt = 0L          // 0 until the game is running
                var reachedAt = 0L          // epoch ms the main menu rendered; 0 until it has
                var cursor = 0L             // next log index to scan
                var minimizer: Job? = null
                val window = GameWindowSignal()   // decides when the window may be minimized
                var minimized = false
                try {
                    while (true) {
                        val now = System.currentTimeMillis()

                        when (val state = session.state.value) {
                            is RunState.Preparing -> onStatus(TestLaunchStatus.Preparing(state.progress))
                            is RunState.Failed -> return@coroutineScope TestOutcome.Failed(
                                state.error, save(session, label, report = null),
                            )
                            is RunState.Exited -> {
                                // A clean exit after reaching the menu is still a pass; anything else is a crash.
                                val crash = state.crash
                                // A pass on exit needs all three: the menu was seen, no crash was
                                // attached, and the exit code was 0.
                                if (reachedAt > 0 && crash == null && state.exitCode == 0) {
                                    return@coroutineScope TestOutcome.Reached(
                                        reachedAt - spawnedAt, save(session, label, null),
                                    )
                                }
                                // With no crash attached, this falls back to a report written
                                // since spawn, which may also be null.
                                val report = crash?.reportFile ?: newCrashReport(dir, spawnedAt)
                                return@coroutineScope TestOutcome.Crashed(
                                    crash?.summary ?: summaryOf(report),
                                    copyReport(report, label), state.exitCode,
                                    save(session, label, report),
                                )
                            }
                            is RunState.Running -> if (spawnedAt == 0L) {
                                spawnedAt = state.startedAt
                                onStatus(TestLaunchStatus.Running(spawnedAt))
                            }
                            RunState.Idle -> Unit
                        }
                        // Log, crash and timeout checks all measure from spawnedAt, so they wait
                        // until the session has reported Running.
                        if (spawnedAt == 0L) { delay(POLL_MS); continue }

                        // Feed the log lines we haven't seen yet to the window detector.
                        val lines = session.log.since(cursor)
                        // Moves the cursor past the last line read, so the next scan only sees
                        // newer lines.
                        lines.lastOrNull()?.let { cursor = it.index + 1 }
                        lines.forEach { line ->
                            window.offer(line)
                        }

                        // Once the window is ready, minimize it off this scan path.
                        val runningNow = session.state.value as? RunState.Running
                        // The minimizer is started at most once, and only while Running, because
                        // it needs the pid.
                        if (minimizer == null && window.ready && runningNow != null &&
                            minimizeWindow && WindowsWindows.available
                        ) {
                            // The minimizer runs on the IO dispatcher as a child of this scope, so
                            // the polling loop keeps going while it waits for the window.
                            minimizer = launch(Dispatchers.IO) {
                                minimized = WindowsWindows.minimizeWhenShown(runningNow.pid)
                            }
                        }

                        // Success is the main menu, read from the log (see [MainMenuSignal]).
                        if (reachedAt == 0L && lines.any { MainMenuSignal.matches(it) }) reachedAt = now

                        // A new crash report: stop the game and report the crash.
                        newCrashReport(dir, spawnedAt)?.let { report ->
                            stop(session)
                            // The exit code is null unless the game has already exited, for
                            // example if stop() gave up after its deadline.
                            return@coroutineScope TestOutcome.Crashed(
                                summaryOf(report), copyReport(report, label),
                                (session.state.value as? RunState.Exited)?.exitCode, save(session, label, report),
                            )
                        }

                        // The menu has stayed up for SETTLE_MS: close the game and report the pass.
                        if (reachedAt > 0 && now - reachedAt >= SETTLE_MS) {
                            stop(session)
                            log.info("Test launch of {} reached the main menu after {} ms (window minimized: {})",
                                instanceId, reachedAt - spawnedAt, minimized)
                            return@coroutineScope TestOutcome.Reached(reachedAt - spawnedAt, save(session, label, null))
                        }

                        // Never reached the menu in time: stop the game and report the timeout.
                        if (reachedAt == 0L && now - spawnedAt > timeout.inWholeMilliseconds) {
                            stop(session)
                            return@coroutineScope TestOutcome.Timeout(now - spawnedAt, save(session, label, null))
                        }

                        delay(POLL_MS)
                    }
                    @Suppress("UNREACHABLE_CODE") throw IllegalStateException()
                } finally {
                    // coroutineScope waits for its children, so a still-running minimizer would
                    // hold back the returned outcome until it is cancelled here.
                    minimizer?.cancel()
                }
            }
        } catch (e: CancellationException) {
            // Under NonCancellable, because stop() delays and would otherwise throw at once in the
            // cancelled coroutine before the game settles.
            withContext(NonCancellable) { stop(session) }
            throw e
        }
    }

    /** Kills the game and waits (bounded) for the session to settle. */
    private suspend fun stop(session: GameSession) {
        // Returns at once if the session is already Exited or Failed. Otherwise it waits up to 20
        // s in 200 ms steps and may return with the game still running.
        if (session.state.value.let { it is RunState.Exited || it is RunState.Failed }) return
        session.kill()
        val deadline = System.currentTimeMillis() + 20_000L
        while (System.currentTimeMillis() < deadline) {
            if (session.state.value.let { it is RunState.Exited || it is RunState.Failed }) return
            delay(200)
        }
    }

    /** Writes the session's full log (redacted) to the outcome file, best-effort. */
    private suspend fun save(session: GameSession, label: String, report: Path?): Path? =
        withContext(NonCancellable + Dispatchers.IO) {
            runCatching {
                Files.createDirectories(outDir)
                // The millisecond stamp keeps outcome files with the same label apart.
                val file = outDir.resolve("${safeLabel(label)}-${LocalDateTime.now().format(STAMP)}.log")
                val text = buildString {
                    session.log.all().forEach { line ->
                        append('[').append(line.level).append("] ")
                            .append(SessionIdRedactor.redact(line.message)).append('\n')
                    }
                    if (report != null) append('\n').append("Crash report: ").append(report).append('\n')
                }
                Files.writeString(file, text)
                // Pruning runs after every save, so the folder stays at KEEP_FILES plus any files
                // added since.
                prune()
                file
            }.onFailure { log.warn("Could not save the test launch log", it) }.getOrNull()
        }

    /** Copies the crash report into the outcome dir, best-effort. */
    private suspend fun copyReport(report: Path?, label: String): Path? {
        if (report == null) return null
        return withContext(NonCancellable + Dispatchers.IO) {
            runCatching {
                Files.createDirectories(outDir)
                val copy = outDir.resolve("${safeLabel(label)}-${LocalDateTime.now().format(STAMP)}-crash.txt")
                Files.copy(report, copy, StandardCopyOption.REPLACE_EXISTING)
            }.getOrNull()
        }
    }

    /** Caps the outcome folder to the [KEEP_FILES] most recent files. */
    private fun prune() {
        // Counts every regular file, so crash copies and logs share the same KEEP_FILES cap.
        val newestFirst = Files.list(outDir).use { s ->
            s.filter { Files.isRegularFile(it) }.toList()
        }.sortedByDescending { Files.getLastModifiedTime(it) }
        newestFirst.drop(KEEP_FILES).forEach { runCatching { Files.deleteIfExists(it) } }
    }

    /** Reduces a label to a filename-safe slug. */
    private fun safeLabel(label: String): String =
        label.lowercase().replace(Regex("[^a-z0-9]+"), "-").trim('-').take(40).ifEmpty { "test" }

    /**
     * timeoutFor: 50 or fewer mods gives 3 minutes and 120 mods gives 3 + ceil(70/50) = 5 minutes.
     * The 15-minute cap is reached at 601 mods.
     */
    companion object {
        private const val POLL_MS = 250L
        /** How long the game must stay on the menu once it has rendered before the pass is reported. */
        const val SETTLE_MS = 5_000L
        /** How many of the most recent outcome files to keep. */
        private const val KEEP_FILES = 40
        /** Timestamp used in outcome file names. */
        private val STAMP: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss-SSS")

        /** Default watch timeout (3 minutes). */
        val DEFAULT_TIMEOUT: Duration = 3.minutes

        /**
         * The watch timeout for an instance with [enabledMods] enabled mods: [DEFAULT_TIMEOUT] plus one
         * minute per started 50 mods beyond the first 50, at most 15 minutes.
         */
        fun timeoutFor(enabledMods: Int): Duration =
            (DEFAULT_TIMEOUT + (((enabledMods - 50).coerceAtLeast(0) + 49) / 50).minutes)
                .coerceAtMost(15.minutes)

        /** The `Description` line of a crash report, for the message. */
        fun summaryOf(report: Path?): String? = report?.let {
            runCatching {
                // Null when the file cannot be read or has no Description line.
                Files.readAllLines(it).firstOrNull { line -> line.startsWith("Description:") }
                    ?.removePrefix("Description:")?.trim()
            }.getOrNull()
        }

        /** The newest `.txt` crash report modified at or after [since] (ms), or `null`. */
        fun newCrashReport(gameDir: Path, since: Long): Path? {
            // The spawn time 0 means the game has not started yet, so no report can belong to this
            // run.
            if (since <= 0) return null  // not started yet
            val dir = gameDir.resolve("crash-reports")
            if (!Files.isDirectory(dir)) return null
            return Files.list(dir).use { s ->
                s.filter {
                    // Only reports modified at or after spawn count, so crashes from earlier runs
                    // are ignored. The newest matching report wins.
                    Files.isRegularFile(it) && it.fileName.toString().endsWith(".txt") &&
                        Files.getLastModifiedTime(it).toMillis() >= since
                }.max(compareBy<Path> { Files.getLastModifiedTime(it) }).orElse(null)
            }
        }
    }
}
