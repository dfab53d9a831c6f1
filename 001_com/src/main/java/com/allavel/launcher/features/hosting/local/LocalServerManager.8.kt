package com.allavel.launcher.features.hosting.local

import com.allavel.launcher.core.storage.SecretStore
import com.allavel.launcher.core.storage.Trash
import com.allavel.launcher.features.hosting.HostingSettingsRepository
import com.allavel.launcher.features.hosting.HostingStrings
import com.allavel.launcher.features.hosting.TunnelRouting
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.UserFacingException
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LocalServerManager(
    private val scope: CoroutineScope,
    private val secrets: SecretStore,
    private val settings: HostingSettingsRepository,
    private val _servers: MutableStateFlow<List<LocalServer>>,
    private val runtimes: ConcurrentHashMap<String, LocalServerRuntime>,
) {
    /**
     * Exit handling runs in a fixed order: the sleep hand-off first, then a requested stop, then a
     * clean exit, and only then a crash. Any exit that does not end in sleep also stops the
     * tunnel.
     */
    private fun onExit(server: LocalServer, rt: LocalServerRuntime, exit: Int, startedAt: Long) {
        rt._nextRestartAt.value = null
        // A sleep counts only when a stop was asked for without a restart. If enterSleep returns
        // false, the exit falls through to normal stop handling.
        if (rt.sleepRequested && rt.stopRequested && !rt.restartRequested) {
            val current = get(server.id) ?: server
            if (enterSleep(current, rt)) return
        }
        stopTunnel(rt)
        val dir = serverDir(server.id)
        // Requested stop.
        if (rt.stopRequested) {
            rt.console.append(ConsoleLine("Server stopped (exit code $exit)", ConsoleLine.Kind.LAUNCHER))
            rt._state.value = ServerRunState.Stopped
            if (rt.restartRequested) {
                rt.restartRequested = false
                rt.console.append(ConsoleLine("Restarting", ConsoleLine.Kind.LAUNCHER))
                scope.launch { start(server.id) }
            } else {
                val current = get(server.id) ?: server
                notify(current, { it.stopped }, "**${DiscordWebhook.escape(server.name)}** stopped.")
            }
            return
        }
        // Clean shutdown: exit 0 without a new crash report.
        val crashDir = dir.resolve("crash-reports")
        val report = newestFile(crashDir, startedAt)
        // A zero exit still counts as a crash if a crash report newer than startedAt exists.
        val cleanExit = exit == 0 && report == null
        if (cleanExit) {
            rt.console.append(ConsoleLine("Server stopped (exit code 0)", ConsoleLine.Kind.LAUNCHER))
            rt._state.value = ServerRunState.Stopped
            val current = get(server.id) ?: server
            notify(current, { it.stopped }, "**${DiscordWebhook.escape(server.name)}** stopped.")
            return
        }
        // Unexpected crash: excerpt the crash report, then apply the restart policy.
        val summary = report?.let { runCatching {
            Files.readAllLines(it).firstOrNull { l -> l.startsWith("Description:") }
                ?.removePrefix("Description:")?.trim()
        }.getOrNull() } ?: rt.console.lines().lastOrNull { l -> l.kind == ConsoleLine.Kind.ERROR }?.text?.take(300)
        val now = System.currentTimeMillis()
        rt.crashTimes.addLast(now)
        // Keeps crash times from the last 10 minutes (600000 ms). The current crash is already in
        // the list.
        while (rt.crashTimes.isNotEmpty() && now - rt.crashTimes.first() > 600_000L) rt.crashTimes.removeFirst()
        val current = get(server.id) ?: server
        val canRestart = current.autoRestart &&
            rt.crashTimes.size <= current.maxCrashRestarts.coerceIn(1, 10)
        val detail = summary?.let { ": ${DiscordWebhook.escape(it.take(300))}" }.orEmpty()
        notify(current, { it.crashed },
            "**${DiscordWebhook.escape(server.name)}** crashed (exit code $exit)$detail" +
                if (canRestart) ". Restarting in 10 s." else ".")
        rt.console.append(ConsoleLine("Server crashed (exit code $exit)" +
            (report?.let { " - crash report: $it" } ?: ""), ConsoleLine.Kind.ERROR))
        val restartAt = if (canRestart) now + 10_000 else null
        rt._state.value = ServerRunState.Crashed(
            exitCode = exit, crashReport = report, excerpt = summary, restartAt = restartAt,
        )
        if (canRestart) {
            rt.console.append(ConsoleLine("Automatic restart in 10 s", ConsoleLine.Kind.LAUNCHER))
            scope.launch {
                delay(10_000)
                // Restarts only if the server is still Crashed. A stop() during the 10 s wait sets
                // Stopped and cancels this restart.
                if (rt.state.value is ServerRunState.Crashed) start(server.id)
            }
        } else if (current.autoRestart) {
            rt.console.append(ConsoleLine(
                "Not restarting: it crashed ${rt.crashTimes.size} times in 10 minutes", ConsoleLine.Kind.ERROR,
            ))
        }
    }

    /** The full java command for a server. */
    internal fun buildCommand(java: Path, server: LocalServer): List<String> = buildList {
        add(java.toString())
        // Initial heap is capped at 1024 MB. For example, 4096 gives -Xms1024M -Xmx4096M, and 512
        // gives 512 for both.
        val initial = minOf(1024, server.memoryMb)
        add("-Xms${initial}M")
        add("-Xmx${server.memoryMb}M")
        addAll(JvmPresets.flags(server.jvmPreset, server.memoryMb))
        addAll(server.extraJvmArgs)
        add("-Dfile.encoding=UTF-8")
        add("-Dterminal.jline=false")
        val target = server.launch
        when {
            // An args file takes precedence over a jar.
            target.argsFile != null -> add("@${target.argsFile}")
            target.jar != null -> {
                add("-jar")
                add(target.jar)
            }
            else -> error("Server ${server.id} has no launch target")
        }
        // Placed after the launch target so the server receives it as its own argument.
        add("nogui")
    }

    /** Sends a console command to the server's stdin. */
    fun sendCommand(id: String, command: String, echo: Boolean = true) {
        val rt = runtime(id)
        // A newline would inject a second command into the server console.
        val clean = command.replace('\r', ' ').replace('\n', ' ').trim().removePrefix("/")
        if (clean.isEmpty()) return
        val stdin = rt.stdin ?: throw UserFacingException(UiText.of(HostingStrings.notRunning))
        if (echo) rt.console.append(ConsoleLine("> $clean", ConsoleLine.Kind.COMMAND))
        // Locks on the stream so writes from different callers cannot interleave within a line.
        synchronized(stdin) {
            stdin.write((clean + "\n").toByteArray())
            stdin.flush()
        }
    }

    /** Graceful: asks `stop` on stdin, then waits; only force-kills after a delay. */
    fun stop(id: String) {
        val rt = runtime(id)
        val state = rt.state.value
        // Stopping a crashed server just dismisses the crash state.
        if (state is ServerRunState.Crashed) {
            rt._state.value = ServerRunState.Stopped
            return
        }
        // Stopping a sleeping server shuts its placeholder down and stops the tunnel.
        if (state is ServerRunState.Sleeping) {
            rt.sleeper?.close()
            rt.sleeper = null
            stopTunnel(rt)
            rt._state.value = ServerRunState.Stopped
            return
        }
        if (!state.isActive) return
        // Set before the process ends so onExit treats the exit as requested, not as a crash.
        rt.stopRequested = true
        val process = rt.process
        if (process == null) {
            // No process yet: cancel the start job instead.
            val job = rt.job
            job?.cancel()
            rt._state.value = ServerRunState.Stopped
            if (rt.restartRequested) {
                rt.restartRequested = false
                scope.launch {
                    // Waits for the cancelled start to finish so the new start does not overlap
                    // it.
                    job?.join()
                    start(id)
                }
            }
            return
        }
        rt._state.value = ServerRunState.Stopping
        // sendCommand throws when stdin is null or the write fails.
        val sent = runCatching { sendCommand(id, "stop", echo = false) }.isSuccess
        if (!sent) {
            // Broken stdin: ask the OS to end the process instead.
            process.destroy()
        }
        // Waits on a daemon thread so the caller returns at once and JVM shutdown is not held up.
        thread(isDaemon = true, name = "server-stop-$id") {
            if (!process.waitFor(60, TimeUnit.SECONDS)) {
                rt.console.append(ConsoleLine("Server did not stop within 60 s; ending it", ConsoleLine.Kind.WARN))
                // Signal the whole tree first, then escalate only if it lingers.
                process.descendants().forEach { it.destroy() }
                process.destroy()
                if (!process.waitFor(10, TimeUnit.SECONDS)) {
                    process.descendants().forEach { it.destroyForcibly() }
                    process.destroyForcibly()
                }
            }
        }
    }

    suspend fun delete(id: String, trash: Trash) = withContext(Dispatchers.IO) {
        val rt = runtimes[id]
        // Only active servers are refused. Stopped, crashed and sleeping servers can be deleted.
        if (rt != null && rt.state.value.isActive) {
            throw UserFacingException(UiText.of(HostingStrings.stopFirst))
        }
        rt?.sleeper?.close()
        rt?.sleeper = null
        rt?.let { stopTunnel(it) }
        val dir = serverDir(id)
        if (Files.exists(dir)) {
            // Moved to the trash, so deletion is reversible.
            trash.move(dir, "servers", id)
        }
        // Gone: forget its tunnel routes and its webhook secret.
        TunnelRouting.forget(secrets, id, setOf(settings.current.relay))
        secrets.delete(webhookKey(id))
        runtimes.remove(id)
        _servers.update { list -> list.filterNot { it.id == id } }
    }
}
