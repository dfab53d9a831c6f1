package com.allavel.launcher.features.hosting.mods

import com.allavel.launcher.features.hosting.local.LocalServerManager
import com.allavel.launcher.features.hosting.local.ServerRunState
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first

/**
 * The "stop the server, apply mod changes, start the server" sequence
 * that server mods demand (mods and plugins load at startup).
 */
class ServerRestart(
    /** The server's run state stream (`runtime(serverId).state`). */
    private val state: (String) -> StateFlow<ServerRunState>,
    private val stop: (String) -> Unit,
    private val start: (String) -> Unit,
    private val timeoutMillis: Long = STOP_TIMEOUT_MS,
) {

    /** True while the server's run state is active: its mods are in use. */
    fun isRunning(serverId: String): Boolean = state(serverId).value.isActive

    /**
     * Stops the server (when it runs), waits until it is really down
     * (suspends, nothing blocks), applies [change], and only then starts
     * the server again. The server is restarted even when [change] throws.
     *
     * @throws TimeoutCancellationException when the server is still
     *   running after [timeoutMillis]; nothing is applied in that case.
     */
    suspend fun <T> restartToApply(serverId: String, change: suspend () -> T): T {
        // Read before stopping, so the finally block restarts only a server this call stopped; one
        // already down stays down.
        val wasRunning = isRunning(serverId)
        if (wasRunning) {
            stop(serverId)
            // Suspends until the server reports it is no longer active.
            withTimeout(timeoutMillis) { state(serverId).first { !it.isActive } }
        }
        // The try opens after the wait, so on timeout neither change nor start runs.
        try {
            return change()
        } finally {
            // If start throws here, that exception replaces the result or exception of change.
            if (wasRunning) start(serverId)
        }
    }

    companion object {
        /** Default time to wait for the server to stop. */
        const val STOP_TIMEOUT_MS = 90_000L

        /**
         * Uses the default 90 s stop timeout.
         */
        fun of(manager: LocalServerManager): ServerRestart = ServerRestart(
            state = { manager.runtime(it).state },
            stop = manager::stop,
            start = { manager.start(it) },
        )
    }
}
