package com.allavel.launcher.features.home

import com.allavel.launcher.game.launch.GameSession
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Follows a live game session: it scans the lines the session log gains into the shared watch [server] ref until the
 * session has ended.
 */
private class WatchCoroutine(
    private val session: GameSession,
    private val next: Ref.LongRef,
    private val server: Ref.ObjectRef<Pair<LastPlace.Server, Long>?>,
    private val lastPlaces: LastPlaces,
) {
    /** Scans the session log into the watch until the session ends, then stops the reader. */
    suspend fun run(scope: CoroutineScope) {
        // Each time the revision moves past the last scanned one, the lines appended since then are scanned.
        val reader = scope.launch {
            val revision = session.log.revision
            revision.collect { rev ->
                if (rev > next.element) {
                    val lines = session.log.since(next.element)
                    // The old mark is read before it moves to rev, so the next scan starts exactly
                    // where this one stopped and no line is scanned twice.
                    next.element = rev
                    LastPlaces.watchScan(server, lines)
                }
            }
        }
        // Waits until the session has ended, then cancels the reader and waits for it to finish.
        session.state.first { lastPlaces.ended(it) }
        // Joining means no scan can still write to server or next after run returns.
        reader.cancelAndJoin()
    }
}
