package com.allavel.launcher.features.modules.host

import com.allavel.launcher.core.AppServices
import com.allavel.launcher.core.settings.SignInMethod
import com.allavel.launcher.features.modules.runtime.HostError
import com.allavel.launcher.game.client.ClientMode
import com.allavel.launcher.game.launch.GameSession
import com.allavel.launcher.game.launch.LaunchAccount
import com.allavel.launcher.game.launch.LogSource
import com.allavel.launcher.game.launch.RunState
import com.allavel.launcher.i18n.Language
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Real game launches for modules: start the game, or test-launch it and report the outcome.
 * Launches always use the user's own signed-in account.
 */
class GameTester(private val services: AppServices) {

    companion object {
        /** Game log lines that show the game reached its main menu. */
        val MENU_MARKERS: List<Regex> = listOf(
            Regex("Sound engine started"),
            Regex("Created: \\d+x\\d+x\\d+ minecraft:textures/atlas/blocks\\.png-atlas"),
        )
        const val LOG_TAIL_LINES = 200
        /** Cap the captured game-log tail at both line and byte level. */
        const val LOG_TAIL_BYTES = 64 * 1024
        /** Cap a captured crash report too. */
        const val CRASH_REPORT_BYTES = 256 * 1024
    }

    /**
     * The Microsoft account a launch would use, or a [HostError] telling the user to sign in.
     */
    fun requireAccount(): String {
        // When the launcher plays through the official Minecraft Launcher, modules cannot start the game.
        if (services.settings.current.signInMethod == SignInMethod.MINECRAFT_LAUNCHER) {
            throw HostError(
                "not_signed_in",
                "Modules cannot start Minecraft while the launcher plays through the official " +
                    "Minecraft Launcher (Settings > Accounts > Sign-in method). The user presses Play instead.",
            )
        }
        return services.microsoft.active?.id
            ?: throw HostError(
                "not_signed_in",
                "Sign in with a Microsoft account in the launcher to launch Minecraft.",
            )
    }

    /** Shared launch setup: account guard → already-running guard → launch service. */
    private fun start(
        instanceId: String,
        clientMode: ClientMode,
    ): GameSession {
        val accountId = requireAccount()
        // Only an active session blocks; an exited one is replaced by the new launch.
        if (services.launcher.session(instanceId)?.state?.value?.isActive == true) {
            // Only one session per instance.
            throw HostError(
                "instance_running",
                "The instance is already running",
                HostError.detailsOf("instanceId" to instanceId),
            )
        }
        return services.launcher.launch(instanceId, LaunchAccount.Microsoft(accountId), clientMode = clientMode)
    }

    /** Suspends until the session spawned its JVM (Running) or failed/exited — mapped to wire errors. */
    private suspend fun awaitSpawn(session: GameSession): RunState.Running {
        while (true) {
            // There is no deadline here; the loop ends on a state change or when the caller
            // cancels during delay.
            when (val s = session.state.value) {
                is RunState.Running -> return s
                is RunState.Failed -> {
                    val message = s.error.resolve(Language.EN)
                    // The message is resolved in English so these English keywords match whatever
                    // language the user has chosen.
                    val network = Regex("(?i)download|http|connect|timed out|unreachable|resolve host")
                        .containsMatchIn(message)
                    throw HostError(if (network) "network_error" else "io_error", "The game could not be prepared: $message")
                }
                // Exited before it ever reached Running.
                is RunState.Exited -> throw HostError("io_error", "The game exited before it started (code ${s.exitCode})")
                else -> delay(150)
            }
        }
    }

    /**
     * Launch and return the game process id as soon as the process exists. Cancelling this
     * call while still waiting for the process kills the half-started session instead of leaking it.
     */
    suspend fun launch(
        instanceId: String,
        clientMode: ClientMode = ClientMode.DEFAULT,
    ): Long {
        val session = start(instanceId, clientMode)
        return try {
            awaitSpawn(session).pid
        } catch (e: CancellationException) {
            // NonCancellable lets the kill run even though this coroutine is already cancelled;
            // the rethrow keeps cancellation propagating.
            withContext(NonCancellable) { session.kill() }
            throw e
        }
    }

    /**
     * Launch the instance, let it run up to [timeoutSec], then stop it and report why.
     * Always returns data, never throws for a game-side crash (a crash is the result).
     *
     * Outcome precedence: reached_menu, then the process exit (exited or crashed), then a new
     * crash report (crashed), then timeout. Cancellation while waiting kills and (bounded) reaps
     * the session before propagating, so a departed caller never leaks a running game.
     */
    suspend fun test(
        instanceId: String,
        timeoutSec: Int,
        clientMode: ClientMode = ClientMode.DEFAULT,
        onSpawn: (Long) -> Unit = {},
    ): TestLaunchResult {
        val session = start(instanceId, clientMode)
        val gameDirAtSpawn = services.instances.gameDir(instanceId)
        return try {
            val spawn = awaitSpawn(session)
            onSpawn(spawn.pid)
            val spawnAtMs = spawn.startedAt // also the floor for new crash reports
            var since = 0L
            var outcome: String
            var exitCode: Int? = null
            var deadlineMs: Long
            while (true) {
                val now = System.currentTimeMillis()
                val state = session.state.value
                // Advancing past the last index means the next poll sees only new entries; an
                // empty batch leaves the cursor where it was.
                val batch = session.log.since(since); batch.lastOrNull()?.let { since = it.index + 1L }
                when {
                    // The menu check runs before the exit check, so a game that reached the menu
                    // and then exited in the same poll still reports reached_menu.
                    batch.any { it.source == LogSource.GAME && MENU_MARKERS.any { m -> m.containsMatchIn(it.message) } } -> {
                        outcome = "reached_menu"; deadlineMs = now; break
                    }
                    state is RunState.Exited -> {
                        exitCode = state.exitCode
                        // A zero exit code still counts as crashed when the session recorded a
                        // crash.
                        outcome = if (state.exitCode == 0 && state.crash == null) "exited" else "crashed"
                        deadlineMs = now; break
                    }
                    // Only reports modified since spawn count, so crash reports from earlier runs
                    // are ignored.
                    newCrashReport(gameDirAtSpawn, spawnAtMs) != null -> { outcome = "crashed"; deadlineMs = now; break }
                    // Multiplying by a Long avoids Int overflow for large timeouts; 60 seconds
                    // gives 60000 ms.
                    now - spawnAtMs > timeoutSec * 1_000L -> { outcome = "timeout"; deadlineMs = now; break }
                }
                delay(250)
            }
            // Stop the game if it is still running and wait (bounded) for it to exit.
            if (session.state.value !is RunState.Exited) {
                session.kill()
                waitForExit(session)
            }
            val tailEntries = session.log.all().filter { it.source == LogSource.GAME }.takeLast(LOG_TAIL_LINES)
            val logTail = tailEntries.joinToString("\n") { it.message }.let { text ->
                val bytes = text.toByteArray(Charsets.UTF_8)
                // Trimming from the front keeps the newest lines, which sit closest to the
                // outcome.
                if (bytes.size <= LOG_TAIL_BYTES) text else text.takeLast(LOG_TAIL_BYTES)
            }
            // Scanned again after the stop, so a report written during shutdown is still picked
            // up.
            val reportPath = newCrashReport(gameDirAtSpawn, spawnAtMs)
            val crashReport = reportPath?.let { f ->
                runCatching {
                    // Reads at most 256 KiB; a read failure gives a null report instead of failing
                    // the test.
                    Files.newInputStream(f).use { it.readNBytes(CRASH_REPORT_BYTES).decodeToString() }
                }.getOrNull()
            }
            TestLaunchResult(
                outcome,
                deadlineMs - spawnAtMs,
                exitCode,
                logTail,
                crashReport,
                session.withClient,
            )
        } catch (e: CancellationException) {
            // Also waits, bounded, for the exit so the game is stopped before the cancellation
            // propagates.
            withContext(NonCancellable) { session.kill(); waitForExit(session) }
            throw e
        }
    }

    internal suspend fun waitForExit(session: GameSession) {
        // Bounded wait (20s) for the session to exit or fail.
        val ms = System.currentTimeMillis() + 20_000
        // Failed also ends the wait. After 20 seconds it returns anyway, and callers carry on.
        while (session.state.value !is RunState.Exited && session.state.value !is RunState.Failed &&
            System.currentTimeMillis() < ms) delay(200)
    }

    /** The newest crash report written since [since] (with one second of slack), if any. */
    private fun newCrashReport(gameDir: Path, since: Long): Path? {
        val dir = gameDir.resolve("crash-reports")
        if (!Files.isDirectory(dir)) return null
        // use closes the directory stream that Files.list opens.
        return Files.list(dir).use { s ->
            s.filter {
                // The one-second slack still accepts a report stamped just before startedAt.
                Files.isRegularFile(it) &&
                    it.fileName.toString().endsWith(".txt") &&
                    Files.getLastModifiedTime(it).toMillis() >= since - 1000
            }
                .max(compareBy<Path> { Files.getLastModifiedTime(it) })
                .orElse(null)
        }
    }

}
