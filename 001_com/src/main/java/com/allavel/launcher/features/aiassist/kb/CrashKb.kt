package com.allavel.launcher.features.aiassist.kb

import com.allavel.launcher.game.launch.GameSession
import com.allavel.launcher.game.launch.RunState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Observes [GameSession]s through the injected [sessions] StateFlow; this only reads
 * [GameSession.state]. For a game with pending predictions it waits for the session to reach
 * Running, and when that session later exits it calls [onSessionEnded].
 */
class CrashKb {

    fun watch(
        sessions: StateFlow<Map<String, GameSession>>,
        scope: CoroutineScope,
    ) {
        val watching = mutableSetOf<GameSession>()  // dedupe per session
        scope.launch {
            sessions.collect { map ->
                for ((gameId, session) in map) {
                    // Skipped games are not added to watching, so a later emission with pending
                    // predictions can still start a watcher.
                    if (pendingFor(gameId).isEmpty()) continue
                    // The map is re-emitted on every change, so without this check each emission
                    // would start another watcher and report the same exit again.
                    if (!watching.add(session)) continue
                    // Await this session's RunState reaching a terminal-or-running state.
                    scope.launch {
                        // Stop watching a session that has not finished within a day.
                        withTimeoutOrNull(24L * 60 * 60 * 1000) {
                            val started = session.state.first { it is RunState.Running || it is RunState.Exited || it is RunState.Failed }
                            // A session that exits or fails before Running has no startedAt, so
                            // nothing is reported.
                            val running = started as? RunState.Running ?: return@withTimeoutOrNull
                            // still running -> keep observing until terminal
                            val terminal = session.state.first { it is RunState.Exited || it is RunState.Failed }
                            // Failed sessions end without a callback.
                            if (terminal is RunState.Exited) {
                                onSessionEnded(gameId, running.startedAt,
                                    terminal.crash != null, terminal.durationSeconds)
                            }
                        }
                    }
                }
            }
        }
    }
}
