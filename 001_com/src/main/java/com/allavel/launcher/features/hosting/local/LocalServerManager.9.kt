package com.allavel.launcher.features.hosting.local

import com.allavel.launcher.features.hosting.HostingSettingsRepository
import com.allavel.launcher.features.hosting.TunnelRouting
import com.allavel.launcher.features.hosting.tunnel.ConnectionObserver
import com.allavel.launcher.features.hosting.tunnel.TunnelState
import com.allavel.launcher.features.servers.protocol.ProtocolVersion
import com.allavel.launcher.features.servers.protocol.ServerAddress
import com.allavel.launcher.features.servers.protocol.ServerListPing
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class LocalServerManager(
    private val settings: HostingSettingsRepository,
    private val routing: TunnelRouting,
) {
    /**
     * SupervisorJob keeps one failed job from cancelling the other jobs in the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val runtimes = ConcurrentHashMap<String, LocalServerRuntime>()
    // Factory for the connection observer attached to each server's tunnel client.
    @Volatile
    var connectionObserver: (LocalServer) -> ConnectionObserver =
        { com.allavel.launcher.features.hosting.tunnel.ConnectionObserver.NoOp }

    /** Starts the tunnel for a server unless a tunnel client or job already exists. */
    private fun startTunnel(server: LocalServer, rt: LocalServerRuntime) {
        // A second call while a tunnel exists does nothing. stopTunnel clears both fields so the
        // tunnel can be started again.
        if (rt.tunnelClient != null || rt.tunnelJob != null) return
        val hostingSettings = settings.current
        val setup = routing.setup(
            settings = hostingSettings,
            scope = scope,
            serverId = server.id,
            serverName = server.name,
            port = server.port,
            tunnelName = tunnelNameOf(server),
            relayRegion = server.relayRegion ?: "auto",
        )
        // The observer is attached before the client starts.
        setup.client.observer = connectionObserver(server)
        rt.tunnelClient = setup.client
        rt._route.value = setup.route
        rt._tunnel.value = TunnelState.Connecting
        rt.tunnelJob = scope.launch { runTunnel(setup, rt) }
        // The client is started last, after the runtime holds it, so stopTunnel can reach it.
        setup.client.start()
    }

    private fun stopTunnel(rt: LocalServerRuntime) {
        rt.tunnelClient?.stop()
        rt.tunnelClient = null
        rt.tunnelJob?.cancel()
        rt.tunnelJob = null
        rt._tunnel.value = TunnelState.Stopped
        rt._route.value = null
    }

    /** Restarts the watchdog that stops or sleeps the server once it has been empty long enough. */
    private fun startAutomation(id: String, rt: LocalServerRuntime, onlineSince: Long) {
        // The earlier job is cancelled first, so each runtime has at most one watchdog.
        rt.automationJob?.cancel()
        rt.automationJob = scope.launch(Dispatchers.IO) {
            while (isActive) {
                val server = get(id) ?: return@launch
                if (server.state != ServerRunState.Running) return@launch // stopped/crashed

                val awaitReady: () -> Boolean? = when (server.software) {
                    ServerSoftware.Velocity -> awaitReady@{
                        // If the backend list cannot be read, awaitReady yields null rather than
                        // throwing.
                        val backends = runCatching { VelocityConfig.backends(serverDir(id)) }.getOrNull()
                            ?: return@awaitReady null
                        Awaitable.reduce(Awaitable.backendsReady(backends) { backend, timeoutMs ->
                            runCatching {
                                // runCatching would swallow cancellation, so it is rethrown and
                                // cancelling the watchdog still ends the ping.
                                ServerListPing.ping(
                                    ServerAddress.parse(backend),
                                    timeoutMs = timeoutMs.toInt(),
                                    protocolVersion = ProtocolVersion.forMcVersion(server.minecraftVersion),
                                )
                            }.onFailure { if (it is CancellationException) throw it }.isSuccess
                        }.invoke())
                    }
                    else -> Awaitable.fabricFamilyReady(serverDir(id), server.software)
                }
                // A False result waits 5 minutes before checking again. An uncertain result waits
                // only 2 minutes.
                when (Awaitable.await(Awaitable.cappedAdvisory(Awaitable.READY_CAP_MS, awaitReady))) {
                    Awaitable.Result.True -> Unit // ready: go on to the idle checks
                    Awaitable.Result.False -> { delay(5 * 60_000); continue }
                    Awaitable.Result.Compromised,
                    Awaitable.Result.Inconclusive -> { delay(2 * 60_000); continue } // check again later
                }

                val emptySince = rt._emptySince.value
                val minutes = server.idleShutdownMinutes
                // Idle shutdown needs a known empty-since time, a configured limit and an empty
                // list. For example, 10 minutes means more than 600,000 ms empty. A null limit
                // turns it off.
                if (emptySince != null && minutes != null &&
                    System.currentTimeMillis() - emptySince > minutes * 60_000L &&
                    rt._players.value.isEmpty()
                ) {
                    stop(id)
                    return@launch
                }
                // Velocity never sleeps. The first-sleep delay is clamped to at least 1 minute, so
                // a setting of 0 still waits 60,000 ms after coming online.
                if (server.sleep.enabled && server.software != ServerSoftware.Velocity &&
                    System.currentTimeMillis() - onlineSince >
                    maxOf(1, server.sleep.firstSleepMinutes) * 60_000L &&
                    rt._players.value.isEmpty()
                ) {
                    // Sleep only once the console has been idle for the configured time.
                    val quiet = Awaitable.await(
                        Quiescence.pollUntilQuiescent(
                            readIdleSec = { rt._idleSeconds.value.takeIf { it >= 0 } },
                            idleSec = server.sleep.afkIdleSeconds,
                        ),
                    )
                    // The continue skips the 20 s delay, so the next pass re-reads the server's
                    // state at once.
                    if (quiet) gatewaySleep(id)
                    continue
                }
                delay(20_000)
            }
        }
    }

    /** Registers a performance watcher for the server; closing the returned handle releases it. */
    fun watchPerformance(id: String): AutoCloseable {
        val rt = runtime(id)
        // The TPS command is sent only while this count is above zero.
        rt.performanceWatchers.incrementAndGet()
        return AutoCloseable { rt.performanceWatchers.decrementAndGet() }
    }

    /** Every 5 s while the server is online: sends the TPS poll command while performance is
     *  watched, and every 15 s pings the server to refresh its player list. */
    private suspend fun pollStatusAndTps(id: String, rt: LocalServerRuntime, process: Process) {
        // Starting at 0 makes the first ping fire on the first pass once the server is online.
        var lastStatusPing = 0L
        while (scope.isActive && process.isAlive) {
            delay(5000)
            if (rt.state.value !is ServerRunState.Online) continue
            val server = get(id) ?: return
            if (rt.performanceWatchers.get() > 0) {
                // && binds tighter than ||, so either directory alone can supply the marker. use
                // closes each directory stream.
                val hasSpark = java.nio.file.Files.isDirectory(serverDir(id).resolve("plugins")) &&
                    java.nio.file.Files.list(serverDir(id).resolve("plugins"))
                        .use { stream -> stream.anyMatch { isPluginMarker(it) } } ||
                    java.nio.file.Files.isDirectory(serverDir(id).resolve("mods")) &&
                    java.nio.file.Files.list(serverDir(id).resolve("mods"))
                        .use { stream -> stream.anyMatch { isModMarker(it) } }
                com.allavel.launcher.features.hosting.local.TickParser.pollCommand(
                    server.software,
                    server.minecraftVersion,
                    hasSpark,
                )?.let { cmd ->
                    rt.hidePollOutputUntil = System.currentTimeMillis() + 3_000
                    // Output is hidden for 3 s after sending the command. A failed send does not
                    // end the loop.
                    runCatching { sendCommand(id, cmd, echo = false) }
                }
            }
            // Status ping every 15 s.
            val now = System.currentTimeMillis()
            if (now - lastStatusPing >= 15_000L) {
                lastStatusPing = now
                val status = runCatching {
                    com.allavel.launcher.features.servers.protocol.ServerListPing.ping(
                        com.allavel.launcher.features.servers.protocol.ServerAddress(
                            "127.0.0.1",
                            server.port,
                            srvResolution = true,
                        ),
                        timeoutMs = 3000,
                    )
                }.getOrNull()
                // A missing player count or a failed ping leaves the previous list unchanged.
                status?.playersOnline?.let { online ->
                    val namedSample = status.sample.filter { PlayerLists.isValidName(it) }
                    // If the sample is partial, the list keeps earlier names still in the sample
                    // (or all earlier names if the sample is empty), adds new ones and caps the
                    // result at the online count. For example, earlier [A,B,C], online 2 and an
                    // empty sample give [A,B].
                    rt._players.value = when {
                        online == 0 -> emptyList()
                        namedSample.isNotEmpty() && online <= namedSample.size -> namedSample
                        else -> (rt._players.value.filter { it in namedSample || namedSample.isEmpty() } +
                            namedSample).distinct().take(online)
                    }
                }
            }
        }
    }

    /** Samples the process's resource usage into the runtime while the scope is active. */
    private suspend fun pollUsage(process: Process, rt: LocalServerRuntime) {
        ProcessUsagePoller.poll(
            process.toHandle(),
            rt._usage,
            { scope.isActive },
            { pollUsageValue(this, it) },
        )
    }

    /** Stops every running server, waiting up to 25 s in total before killing what is still alive. */
    private fun shutdownAll() {
        val sleeping = runtimes.values.filter { it.sleeper != null }
        // Servers asleep behind a responder: close it and stop their tunnel.
        sleeping.forEach { rt ->
            rt.sleeper?.close()
            rt.sleeper = null
            rt.tunnelClient?.stop()
        }
        val live = runtimes.values.filter { it.process?.isAlive == true }
        if (live.isEmpty()) return
        // Ask each running server to stop and stop its tunnel.
        live.forEach { rt ->
            rt.stopRequested = true
            runCatching { sendCommand(rt.serverId, "stop") }
            rt.tunnelClient?.stop()
        }
        // One shared deadline for all servers; whatever is still alive afterwards is killed,
        // descendants first.
        val deadlineMs = System.currentTimeMillis() + 25_000
        live.forEach { rt ->
            rt.process?.waitFor(
                (deadlineMs - System.currentTimeMillis()).coerceAtLeast(0),
                TimeUnit.MILLISECONDS,
            )
        }
        live.forEach { rt ->
            val process = rt.process ?: return@forEach
            process.takeIf { it.isAlive }?.also {
                it.descendants().forEach { handle -> shutdownHandle(handle) }
                it.destroyForcibly()
            }
        }
    }

}
