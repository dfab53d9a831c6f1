package com.allavel.launcher.features.friends

import com.allavel.launcher.auth.allavel.AllavelAccount
import com.allavel.launcher.auth.allavel.AllavelAuthState
import com.allavel.launcher.core.AppServices
import com.allavel.launcher.core.UserMessage
import com.allavel.launcher.core.settings.BetaFeature
import com.allavel.launcher.core.settings.isEnabled
import com.allavel.launcher.features.sharedinstances.SharedRole
import com.allavel.launcher.features.sharedinstances.SharedRules
import com.allavel.launcher.features.sharedinstances.SharedStatus
import com.allavel.launcher.features.sharedinstances.sharedInstances
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.toUiText
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import org.slf4j.LoggerFactory

/**
 * Play-session orchestration: list/create/RSVP, the start reminder or nudge,
 * and — when a session names a pack the group shares — pulling a member's copy
 * up to date ahead of the start so they can simply Join.
 *
 * All reminder/update work is gated by the `playSessions` flag (on top
 * of `friends`).
 */
class PlaySessionService(
    private val services: AppServices,
) {
    companion object {
        fun of(services: AppServices): PlaySessionService =
            services.feature(PlaySessionService::class) { PlaySessionService(services) }
    }

    private val log = LoggerFactory.getLogger(PlaySessionService::class.java)
    internal val client = SocialClient(services.http, services.endpoints.allavelApi)
    internal val account: AllavelAccount = services.allavel

    internal val _state = MutableStateFlow(PlaySessionsUiState())

    /** The upcoming-session list, busy set and last error. */
    val state: StateFlow<PlaySessionsUiState> = _state.asStateFlow()

    /** Sessions we already announced a lead-time reminder for. */
    private val reminded = HashSet<String>()

    /** Sessions we already announced a start for. */
    private val started = HashSet<String>()

    private var running = false

    /**
     * The reminder/auto-update path runs only while Play Sessions are enabled on
     * top of the friends system.
     */
    internal fun on(): Boolean =
        services.settings.current.isEnabled(BetaFeature.PLAY_SESSIONS) &&
            services.settings.current.isEnabled(BetaFeature.FRIENDS)

    /**
     * Start the reminder loop (app scope — it outlives the panel). Idempotent.
     * Re-evaluates on every settings/auth/visibility change and ticks while
     * enabled + signed in + the panel is open.
     */
    fun start() {
        // Repeated calls start only one collector.
        if (running) return
        running = true
        val friends = FriendsService.of(services)
        services.scope.launch {
            // distinctUntilChanged stops an unchanged triple from restarting the loop.
            combine(
                account.state.map { it is AllavelAuthState.SignedIn },
                services.settings.state.map { on() },
                friends.panelVisible,
            ) { signedIn, active, visible -> Triple(signedIn, active, visible) }
                .distinctUntilChanged()
                .collectLatest { (signedIn, active, visible) ->
                    // Only while signed in AND enabled AND the friends panel is visible.
                    if (signedIn && active && visible) {
                        // Load the list before the first tick. A failed load leaves the loop
                        // running.
                        runCatching { refresh() }
                        // This loop never ends by itself. collectLatest cancels it at the delay
                        // whenever sign-in, the flags or panel visibility change.
                        while (true) {
                            delay(PlaySessionLogic.TICK_MS)
                            tick(System.currentTimeMillis())
                        }
                    }
                }
        }
    }

    /** Reload the upcoming-session list; a failure is stored as the state's error. */
    suspend fun refresh() {
        // When signed out or disabled, this returns without touching the stored list or error.
        if (!account.isSignedIn || !on()) return
        try {
            val list = account.authorized { client.sessions(it) }.sessions
            _state.update { it.copy(sessions = list, error = null) }
        } catch (e: CancellationException) {
            // Rethrown so cancellation from collectLatest or the scope still propagates. The
            // Throwable catch below would otherwise swallow it. Kotlin's CancellationException is
            // this same class on the JVM.
            throw e
        } catch (t: Throwable) {
            log.debug("Play sessions refresh failed: {}", t.toString())
            _state.update { it.copy(error = PlaySessionLogic.errorText(t)) }
        }
    }

    /**
     * Announce sessions due now: a lead-time reminder (with a one-click "get
     * ready" join + a shared-pack catch-up), then a start nudge. Marks each at
     * most once so a reload can't repeat a prompt.
     */
    internal fun tick(now: Long) {
        // Null means the list was never loaded, so there is nothing to announce yet.
        val sessions = _state.value.sessions ?: return
        val settings = services.settings.current
        val join = FriendJoinService.of(services)
        // The lead time in minutes becomes milliseconds; for example, 15 becomes 900 000.
        for (s in PlaySessionLogic.dueReminders(
            sessions,
            now,
            settings.sessionReminderMinutes * 60_000L,
            reminded,
        )) {
            // Marked before announcing, so each session gets at most one reminder even across
            // reloads.
            reminded += s.id
            // Whole minutes left, rounded down and never below 1: a start 150 000 ms ahead shows
            // 2, and one 30 000 ms ahead shows 1 rather than 0.
            val mins = ((PlaySessionLogic.startMs(s)!! - now) / 60_000).coerceAtLeast(1)
            val target = PlaySessionLogic.target(s)
            services.notifier.info(
                UiText.of(SocialStrings.sessionReminder, s.title, mins),
                action = target?.let {
                    UserMessage.Action(UiText.of(SocialStrings.getReady)) { join.pending.value = it }
                },
            )
            if (target != null && settings.sessionUpdateBeforeStart) {
                // Runs in its own coroutine so a slow check or sync doesn't hold up the rest of
                // this tick.
                services.scope.launch { prepare(s, target) }
            }
        }
        for (s in PlaySessionLogic.dueStarts(sessions, now, started)) {
            started += s.id
            // Also marked as reminded, so a later tick can't raise a lead-time reminder for a
            // session already announced as starting.
            reminded += s.id
            val target = PlaySessionLogic.target(s)
            services.notifier.info(
                UiText.of(SocialStrings.sessionStarting, s.title),
                action = target?.let {
                    UserMessage.Action(UiText.of(FriendsStrings.join)) { join.pending.value = it }
                },
            )
        }
    }

    /**
     * If the session names a pack this member shares with the group, pull a
     * newer copy now (never under a running instance), so the later join is
     * instant.
     */
    private suspend fun prepare(session: PlaySession, target: GameTarget) {
        // Only a pack that already exists locally is updated. No new instance is created here.
        val instance = (FriendJoinService.of(services).match(target) as? JoinMatch.Existing)?.instance ?: return
        val shared = services.sharedInstances
        val link = shared.link(instance.id)
        // Only a member's copy is pulled. An unlinked instance or any other role is left alone.
        if (link?.role != SharedRole.MEMBER) return
        if (instance.id in services.launcher.running.value) return // never under a running instance
        try {
            val status = shared.check(instance.id, force = true)
            if (status is SharedStatus.UpdateAvailable) {
                shared.sync(instance.id, SharedRules.SyncMode.KEEP_EXTRAS, status.latest)
                services.notifier.info(
                    UiText.of(SocialStrings.sessionUpdated, instance.name, session.title),
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            log.warn("Updating {} for a play session failed", instance.id, t)
            services.notifier.error(
                UiText.of(SocialStrings.sessionUpdateFailed, instance.name) +
                    UiText.Raw(": ") + t.toUiText(),
            )
        }
    }

    /** Create a session for the group. */
    suspend fun create(body: PlaySessionBody): Boolean = run("create") {
        // The shared "create" key lets only one create run at a time.
        val created = account.authorized { client.createSession(it, body) }
        // The new session is appended and the list re-sorted, keeping it ordered by start time.
        _state.update { s ->
            s.copy(sessions = ((s.sessions.orEmpty()) + created).sortedBy { PlaySessionLogic.startMs(it) })
        }
        services.notifier.info(UiText.of(SocialStrings.sessionCreated, created.title))
    }

    /** Going / Maybe / not Going for a session. */
    fun rsvp(session: PlaySession, answer: String): Job = services.scope.launch {
        // The busy key is per session, so RSVPs to different sessions can run side by side while a
        // repeated click on the same one is dropped.
        run("rsvp:${session.id}") {
            val updated = account.authorized { client.rsvp(it, session.id, answer) }
            _state.update { s ->
                s.copy(
                    sessions = s.sessions.orEmpty()
                        .map { if (it.id == session.id) updated else it }
                        .sortedBy { PlaySessionLogic.startMs(it) },
                )
            }
        }
    }

    /** Cancel a session you created — removed for everyone. */
    fun cancel(session: PlaySession): Job = services.scope.launch {
        run("cancel:${session.id}") {
            account.authorized { client.cancelSession(it, session.id) }
            _state.update { s ->
                s.copy(sessions = s.sessions.orEmpty().filterNot { it.id == session.id })
            }
            services.notifier.info(UiText.of(SocialStrings.sessionCancelled))
        }
    }

    /** The grouping busy-wrap for the session actions. */
    private suspend fun run(key: String, block: suspend () -> Unit): Boolean {
        // A key that is already busy returns false without running the block, which drops
        // duplicate clicks.
        if (key in _state.value.busy) return false
        _state.update { it.copy(busy = it.busy + key) }
        return try {
            block()
            true
        } catch (e: CancellationException) {
            throw e // never surface a toast for a cancelled scope
        } catch (t: Throwable) {
            services.notifier.error(PlaySessionLogic.errorText(t))
            false
        } finally {
            // Always cleared, even on failure or cancellation, so the same action can be tried
            // again.
            _state.update { it.copy(busy = it.busy - key) }
        }
    }
}
