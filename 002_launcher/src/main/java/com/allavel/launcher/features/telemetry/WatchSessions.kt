package com.allavel.launcher.features.telemetry

import com.allavel.launcher.game.launch.GameSession
import com.allavel.launcher.game.launch.RunState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Следит за `sessions`: каждая ещё не виденная сессия запоминается в [seen], и для неё
 * запускается отдельная корутина, ожидающая завершения и вызывающая [onExit].
 * Сессии, пропавшие из `sessions`, удаляются из [seen].
 */
internal suspend fun CoroutineScope.watchSessions(
    usage: UsageTelemetry,
    sessions: StateFlow<Map<String, GameSession>>,
    seen: MutableSet<GameSession>,
    onExit: suspend (GameSession, RunState.Exited, usStartedAt: Long) -> Unit,
) {
    sessions.collect { map ->
        val fresh =
            synchronized(seen) {
                // Under one lock, drop sessions no longer in the map, then keep only those that
                // add reports as new, so each session gets one watcher.
                seen.retainAll(map.values.toSet())
                map.values.filter { seen.add(it) }
            }
        for (session in fresh) {
            // Launched after the lock is released; each watcher waits on its own session in this
            // scope.
            launch { usage.watchExit(session, onExit) }
        }
    }
}
