package com.allavel.launcher.features.hosting.mods

import com.allavel.launcher.features.hosting.local.LocalServerManager
import com.allavel.launcher.features.hosting.local.ServerRunState
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first

/**
 * Applies a change to a self-hosted server and restarts it when it was running.
 * If the server is active, it is stopped first and this waits, with a timeout,
 * until its [state] is no longer active. The change then runs while the server
 * is down, and the server is started again afterwards, even if the change fails.
 */
class ServerRestart(
    private val state: (String) -> StateFlow<ServerRunState>,
    private val stop: (String) -> Unit,
    private val start: (String) -> Unit,
    private val timeoutMillis: Long = STOP_TIMEOUT_MS,
) {
    fun isRunning(serverId: String): Boolean = state(serverId).value.isActive

    suspend fun <T> restartToApply(serverId: String, change: suspend () -> T): T {
        // Read before stopping, because afterwards the state reports inactive.
        val wasRunning = isRunning(serverId)
        if (wasRunning) {
            stop(serverId)
            // If the state is still active after timeoutMillis, withTimeout throws, so the change
            // never runs and start is not called.
            withTimeout(timeoutMillis) { state(serverId).first { !it.isActive } }
        }
        return try {
            change()
        } finally {
            // Starts only a server that was running before, even when change throws; the exception
            // still propagates.
            if (wasRunning) start(serverId)
        }
    }

    companion object {
        /** How long to wait for a server to actually stop before giving up. */
        const val STOP_TIMEOUT_MS = 90_000L

        fun of(manager: LocalServerManager) = ServerRestart(
            state = { manager.runtime(it).state },
            stop = manager::stop,
            start = { manager.start(it) },
        )
    }
}
