package com.allavel.launcher.features.hosting.local

import com.allavel.launcher.features.hosting.HostingStrings
import com.allavel.launcher.game.java.JavaRuntimeManager
import com.allavel.launcher.game.model.JavaVersionRef
import com.allavel.launcher.i18n.toUiText
import com.allavel.launcher.i18n.UiText
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import org.slf4j.LoggerFactory

class LocalServerManager {
    /**
     * SupervisorJob keeps one failing child coroutine from cancelling the others in this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    private val log = LoggerFactory.getLogger(LocalServerManager::class.java)!!

    internal val javaRuntimes = JavaRuntimeManager()

    /**
     * Hook executed on each server's coroutine after the EULA check and before
     * the process starts.
     */
    @Volatile
    var beforeStart: suspend (LocalServer) -> Unit = { }

    private suspend fun run(server: LocalServer, rt: LocalServerRuntime) {
        val dir = serverDir(server.id)
        var startedAt = System.currentTimeMillis()
        try {
            // The server must not start without an accepted Minecraft EULA.
            if (!Eula.isAccepted(dir)) throw EulaNotAcceptedException()

            // Hook run before the process starts.
            try {
                beforeStart(server)
            } catch (c: CancellationException) {
                throw c
            } catch (e: Throwable) {
                // Non-fatal: the start continues.
                log.warn("Before-start step of {} failed: {}", server.id, e.toString())
            }

            launcherLine(rt, "Starting ${server.name} (${server.softwareName} ${server.minecraftVersion}, ${server.memoryMb} MB)")
            val java = javaRuntimes.ensureRuntime(JavaVersionRef(McJarsApi.javaComponent(server.javaMajor), server.javaMajor))

            val command = buildCommand(java, server)
            launcherLine(rt, "> ${command.joinToString(" ")}")
            val process = ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start()
            // Reset here so uptime counts from process start, not from the EULA check or the
            // runtime download; the earlier value only covers failures before launch.
            startedAt = System.currentTimeMillis()
            rt.process = process
            rt.stdin = process.outputStream
            rt._players.value = emptyList()
            rt._tps.value = emptyList()
            rt._lagWarnings.value = 0
            rt.tickParser = TickParser()
            // A stop requested before the process handle was stored would otherwise be lost, so
            // the new process is destroyed right away.
            if (rt.stopRequested) process.destroy()

            if (server.shareOnline) startTunnel(server, rt)

            val usageJob = scope.launch(Dispatchers.IO) { pollUsage(process, rt) }
            val statusJob = scope.launch(Dispatchers.IO) { pollStatusAndTps(server.id, rt, process) }
            runInterruptible(Dispatchers.IO) {
                if (!process.isAlive) return@runInterruptible
                process.onExit().thenAccept {
                    scope.launch {
                        onExit(server, rt, process.exitValue(), startedAt)
                    }
                }
            }
            // runInterruptible lets cancelling this coroutine interrupt waitFor, which leads to
            // the cancellation branch that kills the process tree.
            val exit = runInterruptible(Dispatchers.IO) { process.waitFor() }
            usageJob.cancel()
            statusJob.cancel()
            rt.automationJob?.cancel()
            onExit(server, rt, exit, startedAt)
        } catch (e: CancellationException) {
            rt.process?.let {
                // Descendants are collected while the parent is still alive; once it dies its
                // children may no longer be listed under it.
                it.descendants().forEach { h -> h.destroy() }   // the live `java` child
                it.destroyForcibly()                            // belt-and-suspenders for the launcher
            }
            rt.automationJob?.cancel()
            stopTunnel(rt)
            rt._state.value = ServerRunState.Stopped
            // Rethrown so the caller's coroutine still sees the cancellation.
            throw e
        } catch (e: Throwable) {
            log.error("Server {} failed to start", server.id, e)
            launcherLine(rt, "Failed: ${e.message}", ConsoleLine.Kind.ERROR)
            rt.process?.let {
                it.descendants().forEach { h -> h.destroy() }   // the live `java` child
                it.destroyForcibly()                            // belt-and-suspenders for the launcher
            }
            rt.automationJob?.cancel()
            stopTunnel(rt)
            rt._state.value = ServerRunState.Failed(
                if (e is EulaNotAcceptedException) UiText.of(HostingStrings.eulaRequired)
                else e.toUiText(),
            )
        } finally {
            // Runs on every path, so no stale handle or stdin stays on the runtime after the
            // process ends or never starts.
            rt.process = null
            rt.stdin = null
            rt._usage.value = null
            rt._players.value = emptyList()
        }
    }

}
