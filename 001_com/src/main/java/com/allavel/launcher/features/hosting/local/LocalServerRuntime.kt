package com.allavel.launcher.features.hosting.local

import com.allavel.launcher.features.hosting.TunnelRoute
import com.allavel.launcher.features.hosting.tunnel.TunnelClient
import com.allavel.launcher.features.hosting.tunnel.TunnelState
import java.io.OutputStream
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** In-memory run-control handle for one server. */
class LocalServerRuntime(val serverId: String) {

    /**
     * The manager writes through the internal mutable flows, and observers get only read-only
     * views. Every runtime begins Stopped.
     */
    internal val _state = MutableStateFlow<ServerRunState>(ServerRunState.Stopped)
    val state: StateFlow<ServerRunState> = _state.asStateFlow()

    /** Server console output. */
    val console = ConsoleBuffer()

    /**
     * Player names; empty when none are known.
     */
    internal val _players = MutableStateFlow<List<String>>(emptyList())
    val players: StateFlow<List<String>> = _players.asStateFlow()

    /**
     * Null until a usage sample has been recorded.
     */
    internal val _usage = MutableStateFlow<ProcessUsage?>(null)
    val usage: StateFlow<ProcessUsage?> = _usage.asStateFlow()

    /**
     * The tunnel has its own state, separate from the server run state, and also starts Stopped.
     */
    internal val _tunnel = MutableStateFlow<TunnelState>(TunnelState.Stopped)
    val tunnel: StateFlow<TunnelState> = _tunnel.asStateFlow()

    internal val _route = MutableStateFlow<TunnelRoute?>(null)
    /** The currently-held tunnel route, or null. */
    val route: StateFlow<TunnelRoute?> = _route.asStateFlow()

    /**
     * [TPS_HISTORY] documents the intended length of this list.
     */
    internal val _tps = MutableStateFlow<List<TickSample>>(emptyList())
    /** Recent per-tick samples. */
    val tps: StateFlow<List<TickSample>> = _tps.asStateFlow()

    internal val _lagWarnings = MutableStateFlow(0)
    /** Count of server lag warnings. */
    val lagWarnings: StateFlow<Int> = _lagWarnings.asStateFlow()

    internal val _nextRestartAt = MutableStateFlow<Long?>(null)
    /** Time of the next scheduled restart, or null. */
    val nextRestartAt: StateFlow<Long?> = _nextRestartAt.asStateFlow()

    internal val _lastAutoBackupAt = MutableStateFlow<Long?>(null)
    /** Time of the last automatic backup, or null. */
    val lastAutoBackupAt: StateFlow<Long?> = _lastAutoBackupAt.asStateFlow()

    // ─── Pollers + automation job handles (manager-internal) ───
    internal var tickParser = TickParser()
    /** Output of polling commands is hidden from the console until this time. */
    @Volatile internal var hidePollOutputUntil = 0L
    /**
     * Atomic, so concurrent increments and decrements do not lose counts.
     */
    internal val performanceWatchers = java.util.concurrent.atomic.AtomicInteger()
    @Volatile internal var automationJob: kotlinx.coroutines.Job? = null

    // ─── process/runtime fields (manager-internal) ───
    @Volatile internal var process: Process? = null
    @Volatile internal var stdin: OutputStream? = null
    /** True while a user-initiated stop is in progress. */
    @Volatile internal var stopRequested = false
    @Volatile internal var job: Job? = null
    @Volatile internal var tunnelClient: TunnelClient? = null
    @Volatile internal var tunnelJob: Job? = null
    /** Times of recent crashes. */
    internal val crashTimes = ArrayDeque<Long>()
    /** Set when the current run should be restarted after it exits. */
    @Volatile internal var restartRequested = false
    /**
     * Counts restarts made after crashes, alongside [crashTimes].
     */
    @Volatile internal var crashRestarts = 0
    /** Set when the current run should go to sleep after it exits. */
    @Volatile internal var sleepRequested = false
    /** Sleep/wake responder for this server, or null. */
    @Volatile internal var sleeper: SleepResponder? = null

    /**
     * Holds up to 60 samples.
     */
    companion object {
        /** Length of the [tps] history. */
        const val TPS_HISTORY = 60
    }
}
