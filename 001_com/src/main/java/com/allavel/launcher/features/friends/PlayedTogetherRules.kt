package com.allavel.launcher.features.friends

import java.util.Locale

/**
 * Pure rules for "played together" time.
 *
 * Time is credited in steps: each step is clamped to [MAX_STEP_MS] and either extends
 * the last session (same server, gap no larger than [SESSION_GAP_MS]) or starts a new one.
 */
object PlayedTogetherRules {

    /** Upper bound on the time credited by a single [add] call. */
    const val MAX_STEP_MS = 5 * 60_000L

    /** Largest gap between the end of the last session and a new step for the step
     *  to still extend that session instead of starting a new one. */
    const val SESSION_GAP_MS = 10 * 60_000L

    /** Only the most recent sessions are kept; [PlayedWith.totalMs] still counts older ones. */
    const val MAX_SESSIONS = 20

    /**
     * Friends playing on the same server as me.
     * Empty when my server is null or blank. Only friends whose status is PLAYING count.
     */
    fun together(myServer: String?, friends: List<Friend>): List<Friend> {
        // normalize turns a blank server into null, so a blank server returns empty. A friend with
        // no server normalizes to null and never matches.
        val mine = myServer?.let(::normalize) ?: return emptyList()
        return friends.filter { f ->
            FriendsLogic.status(f.presence) == FriendStatus.PLAYING && normalize(f.presence.server) == mine
        }
    }

    /**
     * Returns [entry] with [stepMs] of time together at [where] credited, ending at [now].
     * The step is clamped to [0, MAX_STEP_MS]; a zero step only updates [PlayedWith.lastSeenTogether].
     */
    fun add(entry: PlayedWith, where: String, now: Long, stepMs: Long): PlayedWith {
        // A negative step is treated as zero.
        val step = stepMs.coerceIn(0, MAX_STEP_MS)
        if (step == 0L) return entry.copy(lastSeenTogether = now)

        val last = entry.sessions.lastOrNull()
        // The gap runs from the end of the last session to the start of this step (now - step).
        // Example: the last session ends at 0, now is 15 min and the step is 5 min, so the gap is
        // 10 min, which equals SESSION_GAP_MS and extends that session.
        val continues = last != null && last.where == where &&
            now - step - (last.startedAt + last.durationMs) <= SESSION_GAP_MS
        val sessions = if (continues) {
            entry.sessions.dropLast(1) + last!!.copy(durationMs = last.durationMs + step)
        } else {
            entry.sessions + PlayedSession(where, startedAt = now - step, durationMs = step)
        }
        return PlayedWith(
            totalMs = entry.totalMs + step,
            sessions = sessions.takeLast(MAX_SESSIONS),
            lastSeenTogether = now,
        )
    }

    // Server address key: trim + lowercase + drop a default ":25565" port so
    // "Mc.Ex.com" == "mc.ex.com:25565". Other ports are preserved; blank gives null.
    fun normalize(address: String?): String? {
        // Trimming first keeps trailing spaces from hiding the default port suffix.
        val n = address?.trim()?.lowercase(Locale.ROOT)?.removeSuffix(":25565")
        return n?.takeIf { it.isNotEmpty() }
    }
}
