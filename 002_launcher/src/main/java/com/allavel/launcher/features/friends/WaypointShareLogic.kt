package com.allavel.launcher.features.friends

/**
 * Rules for shared teleport waypoints: name validation, server address matching, and cache lifetime.
 */
object WaypointShareLogic {

    /** Longest accepted waypoint name, in code points. */
    const val NAME_MAX = 32

    /** How long an inbox fetch is reused before querying again. */
    const val CACHE_MS: Long = 30_000L

    private const val DEFAULT_PORT = ":25565"

    /** Normalises a server address into a comparable key. `play.example:25565` equals `play.example`. */
    fun serverKey(address: String): String {
        var a = address.trim().lowercase()
        // Only the default port is dropped, so `play.example:25566` stays distinct from
        // `play.example`.
        if (a.endsWith(DEFAULT_PORT)) a = a.removeSuffix(DEFAULT_PORT)
        // A trailing dot on the host is ignored: `Play.Example.:25566` becomes
        // `play.example:25566`.
        val host = a.substringBefore(':').removeSuffix(".")
        return if (a.contains(':')) "$host:${a.substringAfter(':')}" else host
    }

    fun sameServer(a: String, b: String): Boolean = serverKey(a) == serverKey(b)

    /** Waypoints for this server, oldest first. */
    fun forServer(waypoints: List<FriendWaypoint>, server: String): List<FriendWaypoint> =
        waypoints.filter { sameServer(it.server, server) }.sortedBy { it.createdAt }

    /** A valid waypoint name for sending, `null` when [raw] is empty or loses every character. */
    fun name(raw: String): String? {
        val clean = ChatRules.clean(raw, false)
        if (clean.isEmpty()) return null
        // Cut at the UTF-16 offset of the NAME_MAX-th code point so a surrogate pair is never
        // split; a 40-code-point name keeps its first 32.
        return clean.take(clean.offsetByCodePoints(0, minOf(NAME_MAX, clean.codePointCount(0, clean.length))))
    }
}
