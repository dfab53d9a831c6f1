package com.allavel.launcher.features.home

import com.allavel.launcher.game.launch.LogLine
import com.allavel.launcher.game.launch.QuickPlay

/**
 * Parsing and selection rules for the last place: which server a log line announces,
 * which of a server and a world is the most recent, and how to re-launch a place.
 */
object LastPlaceRules {

    /**
     * The host allows brackets and colons so bracketed addresses match; the port must end the
     * line, trailing spaces allowed.
     */
    private val CONNECTING = Regex("""Connecting to ([A-Za-z0-9._:%\-\[\]]{1,253}), (\d{1,5})\s*$""")

    /** How long before the session start a world entry still counts. */
    const val SLACK_MS = 60_000L

    /**
     * The server this log line announces, or null. Only lines without a thread or from a
     * "Server Connector" thread are considered. The host and port must be accepted by
     * [QuickPlay.Multiplayer], otherwise null is returned.
     */
    fun serverOf(line: LogLine): LastPlace.Server? {
        val thread = line.thread
        if (thread != null && !thread.startsWith("Server Connector")) return null
        val match = CONNECTING.find(line.message) ?: return null
        // Brackets are stripped, so "[::1]" is stored as "::1".
        val host = match.groupValues[1].removePrefix("[").removeSuffix("]")
        val port = match.groupValues[2].toIntOrNull() ?: return null
        // A constructor that throws yields null, and the stored values are the ones the QuickPlay
        // holds.
        val qp = runCatching { QuickPlay.Multiplayer(host, port) }.getOrNull() ?: return null
        return LastPlace.Server(qp.host, qp.port)
    }

    /**
     * Pick the most recent of [server] and [world]. The world only counts when [worldAt] is
     * no more than [SLACK_MS] before [sessionStart]; on equal times the server wins.
     */
    fun pick(
        server: Pair<LastPlace.Server, Long>?,
        world: LastPlace.World?,
        worldAt: Long?,
        sessionStart: Long,
    ): Pair<LastPlace, Long>? {
        // With sessionStart 100_000, a world at 40_000 still counts; one at 39_999 is dropped.
        val w = if (world != null && worldAt != null && worldAt >= sessionStart - SLACK_MS) (world to worldAt) else null
        return when {
            server == null -> w
            w == null -> server
            // Strictly greater, so equal times keep the server.
            w.second > server.second -> w
            else -> server
        }
    }

    /**
     * The [QuickPlay] that re-launches a [LastPlace], or null when [QuickPlay] rejects its values.
     */
    fun quickPlay(place: LastPlace): QuickPlay? = runCatching {
        when (place) {
            is LastPlace.World -> QuickPlay.Singleplayer(place.folder)
            is LastPlace.Server -> QuickPlay.Multiplayer(place.host, place.port)
        }
    }.getOrNull()
}
