package com.allavel.launcher.features.friends

import com.allavel.launcher.auth.allavel.AllavelApiException
import com.allavel.launcher.auth.allavel.PresenceGame
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.instances.Instance
import java.time.Instant

/**
 * "Play together": a planned gaming session. Payload building,
 * due-set computation and error mapping.
 */
object PlaySessionLogic {

    /** Poll interval while the sessions UI is visible. */
    const val VISIBLE_POLL_MS = 60_000L
    /** Poll interval while idle. */
    const val IDLE_POLL_MS = 300_000L
    /** Local ticker: reminder/start sweeps off the freshest list. */
    const val TICK_MS = 30_000L
    /** How long past a session's start it still counts as "now". */
    const val START_WINDOW_MS = 30 * 60_000L
    /** Reminder lead options (minutes); 0 = disabled. */
    val REMINDER_CHOICES = listOf(0, 5, 15, 30, 60)

    /**
     * A malformed or non-UTC-instant startsAt yields null, and every filter here tests "== true",
     * so such a row is never due or upcoming instead of throwing.
     */
    fun startMs(s: PlaySession): Long? =
        runCatching { Instant.parse(s.startsAt).toEpochMilli() }.getOrNull()

    /** Counts for every row except an explicit "no". */
    fun attending(s: PlaySession): Boolean = s.myRsvp != "no"

    /**
     * Attending sessions whose reminder is due: start within
     * (now, now+leadMs] and not yet reminded.
     */
    fun dueReminders(
        sessions: List<PlaySession>, now: Long, leadMs: Long, reminded: Set<String>,
    ): List<PlaySession> {
        // A lead of 0 is the "disabled" choice in REMINDER_CHOICES. The window below would be
        // empty for it anyway, so this only skips the scan.
        if (leadMs <= 0L) return emptyList()
        // With a 15-minute lead and a 12:00 start, the reminder is due from 11:45 inclusive until
        // just before 12:00. At 12:00 the row moves to dueStarts instead.
        return sessions.filter { s ->
            attending(s) && s.id !in reminded && startMs(s)?.let { it - leadMs <= now && now < it } == true
        }
    }

    /**
     * Attending sessions now due for the "starting" push. Not
     * reminder-gated. Dedup (once per id) is the caller's Set.
     */
    fun dueStarts(sessions: List<PlaySession>, now: Long, started: Set<String>): List<PlaySession> =
        sessions.filter { s ->
            attending(s) && s.id !in started && startMs(s)?.let { it <= now && now < it + START_WINDOW_MS } == true
        }

    /** Sessions still relevant (not yet over-window-elapsed). Input order kept. */
    fun upcoming(sessions: List<PlaySession>, now: Long): List<PlaySession> =
        sessions.filter { s -> startMs(s)?.let { now < it + START_WINDOW_MS } == true }

    /** One-tap join target; null if the session has no game attached. */
    fun target(s: PlaySession): GameTarget? =
        s.game?.let { GameTarget(s.title, it, s.instance, s.pack, s.server) }

    /**
     * Create/edit body. Game tuple and instance name are derived from the
     * instance. Invitees de-duplicated, order kept.
     */
    fun body(
        title: String,
        startsAt: Instant,
        invitees: List<String>,
        instance: Instance?,
        pack: PresencePack?,
        server: String?,
    ) = PlaySessionBody(
        title = ChatRules.clean(title, false).take(64),
        startsAt = startsAt.toString(),
        invitees = invitees.distinct(),
        game = instance?.let { FriendGame(it.minecraftVersion, it.loader.id) },
        instance = instance?.let { PresenceGame.instanceName(it.name) },
        pack = pack,
        server = server?.trim()?.takeIf { it.isNotEmpty() },
    )

    /**
     * Codes missing from this map, null codes and non-API errors fall through to
     * FriendsLogic.errorText.
     */
    private val ERRORS = mapOf(
        "session_time_invalid" to SocialStrings.errSessionTime,
        "too_many_sessions" to SocialStrings.errTooManySessions,
        "session_not_found" to SocialStrings.errSessionGone,
    )

    /** Known API codes get session-specific copy; the rest reuse the social map. */
    fun errorText(e: Throwable) =
        (e as? AllavelApiException)?.code?.let { ERRORS[it]?.let(UiText::of) } ?: FriendsLogic.errorText(e)
}
