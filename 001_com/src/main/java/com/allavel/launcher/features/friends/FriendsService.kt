package com.allavel.launcher.features.friends

import com.allavel.launcher.auth.allavel.AllavelAccount
import com.allavel.launcher.auth.allavel.PresenceGame
import com.allavel.launcher.core.AppServices
import com.allavel.launcher.core.Notifier
import com.allavel.launcher.core.UserMessage
import com.allavel.launcher.core.settings.LauncherSettings
import com.allavel.launcher.features.ingame.inGame
import com.allavel.launcher.features.safety.StreamerMode
import com.allavel.launcher.i18n.UiText
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.slf4j.LoggerFactory

/**
 * Allavel friends on top of [FriendsClient]; every call goes through the
 * signed-in account.
 */
class FriendsService(
    private val account: AllavelAccount,
    private val client: FriendsClient,
    private val notifier: Notifier,
    private val scope: CoroutineScope,
    /** Master switch for the presence poll. */
    private val enabled: Flow<Boolean> = flowOf(true),
    private val settings: () -> LauncherSettings = { LauncherSettings() },
    /** "Played together" memory; null skips recording. */
    val playedTogether: PlayedTogether? = null,
    /**
     * The server the launcher is playing on (the hosted world, or a joined
     * QuickPlay address); recorded with played-together on each sync.
     */
    private val myServer: () -> String? = { null },
    /** Waypoints friends share in game, and the ones shared with me. */
    private val waypoints: WaypointInbox,
) {
    private val log = LoggerFactory.getLogger(FriendsService::class.java)

    private val _state = MutableStateFlow(FriendsUiState())
    val state: StateFlow<FriendsUiState> = _state.asStateFlow()

    /** How many consumers are watching. */
    private val visibleCount = MutableStateFlow(0)

    /** Whether anything watches. */
    val panelVisible: Flow<Boolean> = visibleCount.map { it > 0 }.distinctUntilChanged()

    private val refreshLock = Mutex()
    // Null until the first successful sync. The announce helpers compare each overview against
    // these sets, so the first poll sees no previous state.
    private var knownIncoming: Set<String>? = null
    private var knownInvites: Set<String>? = null
    private var knownOnline: Set<String>? = null
    private var pollStarted = false

    /** A friend link waiting to be opened. */
    val pendingLink = MutableStateFlow<String?>(null)

    /** Reveals the friends panel; invite/request toasts act on it. */
    var openPanel: () -> Unit = {}

    /** Opens one chat; the default only opens the panel. */
    var openChat: (String) -> Unit = { openPanel() }

    /** A consumer starts watching. */
    fun panelShown() { visibleCount.update { it + 1 } }

    /** A consumer stops watching. */
    fun panelHidden() { visibleCount.update { (it - 1).coerceAtLeast(0) } }

    /** Starts the presence poll for the signed-in session's lifetime. */
    fun startPolling() {
        if (pollStarted) return
        pollStarted = true
        scope.launch {
            // Any change in sign-in, the master switch or visibility cancels the running loop
            // through collectLatest and starts one at the new cadence. distinctUntilChanged keeps
            // repeated equal triples from restarting it.
            combine(
                account.state.map { account.isSignedIn },
                enabled,
                visibleCount.map { it > 0 },
            ) { signedIn, on, visible -> Triple(signedIn, on, visible) }
                .distinctUntilChanged()
                .collectLatest { (signedIn, on, visible) ->
                    if (!signedIn || !on) return@collectLatest
                    // Watched fast, idle otherwise; with online features off no polling at all.
                    val interval = when {
                        // Settings are read only when the combined flow emits. A cadence setting
                        // change alone does not restart a loop that is already running.
                        visible && settings().onlineFeatures -> FriendsLogic.VISIBLE_POLL_MS
                        settings().onlineFeatures -> FriendsLogic.BACKGROUND_POLL_MS
                        else -> return@collectLatest
                    }
                    // This loop stops only when collectLatest cancels it or the scope ends.
                    while (true) {
                        refresh()
                        delay(interval)
                    }
                }
        }
    }

    /** Errors land in the state's error text; only cancellation propagates. */
    suspend fun refresh() {
        // Serializes the poll and the refreshes after actions, so the known-id sets are never read
        // and replaced by two syncs at once.
        refreshLock.withLock {
            // Signed out, it returns without touching loading, overview or error.
            if (!account.isSignedIn) return
            _state.update { it.copy(loading = true) }
            try {
                val overview = account.authorized { client.overview(it) }
                // Toasts are raised before the new overview is published. If the overview call
                // throws, none of the known sets move.
                announce(overview.incoming)
                announceInvites(overview.invites)
                announceOnline(overview.friends)
                // Local bookkeeping; an unwritable disk must not fail the sync.
                runCatching {
                    playedTogether?.record(myServer(), overview.friends)
                }.onFailure { log.debug("Played-together record failed: {}", it.toString()) }
                _state.update { it.copy(loading = false, overview = overview, error = null) }
            } catch (e: CancellationException) {
                // On cancellation the previous overview and error stay as they were; only loading
                // is cleared.
                _state.update { it.copy(loading = false) }
                throw e
            } catch (e: Throwable) {
                log.debug("Friends refresh failed: {}", e.toString())
                // A failed sync keeps the last good overview and only sets the error text.
                _state.update { it.copy(loading = false, error = FriendsLogic.errorText(e)) }
            }
        }
    }

    private fun announce(incoming: List<FriendRequest>) {
        val open = UserMessage.Action(UiText.of(FriendsStrings.open)) { openPanel() }
        // summary and newIncoming both compare against the previous set, since knownIncoming is
        // replaced only at the end.
        FriendsLogic.summary(knownIncoming, incoming)?.let { count ->
            // Names respect streamer mode (on-screen toast).
            if (count == 1) {
                // When the summary count is 1, the toast names the first request in this overview.
                val only = incoming.first().user
                notifier.info(
                    UiText.of(FriendsStrings.newRequest, StreamerMode.name(only.name, only.userId)),
                    open,
                )
            } else {
                notifier.info(UiText.of(FriendsStrings.pendingRequests, count), open)
            }
        }
        for (fresh in FriendsLogic.newIncoming(knownIncoming, incoming)) {
            notifier.info(
                UiText.of(FriendsStrings.newRequest, StreamerMode.name(fresh.user.name, fresh.user.userId)),
                open,
            )
        }
        // Requests are keyed by the sender's user id, invites by invite id.
        knownIncoming = incoming.map { it.user.userId }.toHashSet()
    }

    private fun announceInvites(invites: List<FriendInvite>) {
        val open = UserMessage.Action(UiText.of(FriendsStrings.open)) { openPanel() }
        for (fresh in FriendsLogic.newInvites(knownInvites, invites)) {
            // Falls back to the game's label when the invite names no world.
            val world = fresh.world ?: FriendsLogic.gameLabel(fresh.game)
            notifier.info(
                UiText.of(
                    FriendsStrings.inviteReceived,
                    StreamerMode.name(fresh.from.name, fresh.from.userId),
                    world,
                ),
                open,
            )
        }
        knownInvites = invites.map { it.id }.toHashSet()
    }

    /** Toasts the friends [FriendsLogic.onlineAlerts] picks, then remembers who is online. */
    private fun announceOnline(friends: List<Friend>) {
        for (fresh in FriendsLogic.onlineAlerts(knownOnline, friends, settings().friendOnlineAlerts)) {
            notifier.info(
                UiText.of(FriendsStrings.friendOnline, FriendsLogic.displayName(fresh)),
                UserMessage.Action(UiText.of(FriendsStrings.open)) { openPanel() },
            )
        }
        // Only online friends are remembered. A friend who goes offline drops out of the set and
        // can be picked again on a later sync.
        knownOnline = friends
            .filter { FriendsLogic.status(it.presence).isOnline }
            .map { it.userId }
            .toHashSet()
    }

    /**
     * Display name for an id: the cached friend's display name, else a
     * generic label, never the id.
     */
    fun nameOf(userId: String): String =
        _state.value.overview?.friends
            ?.firstOrNull { it.userId == userId }
            ?.let { FriendsLogic.displayName(it) }
            ?: "Allavel user"

    /**
     * Throws on failure so callers can roll back; callers without a rollback
     * may fire and forget.
     */
    suspend fun sendInvite(
        friendId: String,
        address: String,
        world: String?,
        game: FriendGame,
        mods: List<FriendInviteMod>,
    ): FriendInvite =
        account.authorized { client.sendInvite(it, friendId, address, world, game, mods) }

    /** Deletes an invite server-side; throws on failure so rollbacks can react. */
    suspend fun dismissInvite(inviteId: String) {
        // The server call comes first, so a thrown error leaves the cached overview untouched.
        account.authorized { client.dismissInvite(it, inviteId) }
        // Drops it from the cached overview at once; the next poll reconciles.
        _state.update { state ->
            state.copy(overview = state.overview?.let { it.copy(invites = it.invites.filterNot { i -> i.id == inviteId }) })
        }
    }

    /** Fire-and-forget invite dismissal; errors toast. */
    fun dismissInviteAsync(inviteId: String) {
        // Unlike dismissInvite, the cache is not patched here; run's refresh brings the change in.
        launch("dismiss:$inviteId") { account.authorized { client.dismissInvite(it, inviteId) } }
    }

    /**
     * Sends a friend request by code; errors toast.
     * @return whether the request went through.
     */
    suspend fun sendRequest(code: String): Boolean = run("send") {
        val result = account.authorized { client.sendRequest(it, code) }
        // Any status other than "accepted" is reported as a sent request.
        val text = if (result.status == "accepted") FriendsStrings.nowFriends else FriendsStrings.requestSent
        notifier.info(UiText.of(text, result.user.name))
    }

    fun accept(userId: String) = launch("accept:$userId") {
        account.authorized { client.accept(it, userId) }
    }

    fun decline(userId: String) = launch("decline:$userId") {
        account.authorized { client.decline(it, userId) }
    }

    fun cancel(userId: String) = launch("cancel:$userId") {
        account.authorized { client.cancel(it, userId) }
    }

    fun remove(userId: String) = launch("remove:$userId") {
        account.authorized { client.remove(it, userId) }
        // Played-together memory is cleared only after the server call succeeds.
        playedTogether?.forget(userId)
    }

    fun block(userId: String) {
        // The Boolean result is dropped; failures still toast through run.
        scope.launch { blockNow(userId) }
    }

    /** [block] for callers that need to know whether it actually went through. */
    suspend fun blockNow(userId: String): Boolean = run("block:$userId") {
        account.authorized { client.block(it, userId) }
        playedTogether?.forget(userId)
    }

    fun unblock(userId: String) = launch("unblock:$userId") {
        account.authorized { client.unblock(it, userId) }
    }

    /**
     * Server-synced prefs (favorite, muted, nickname); applied to the cached
     * overview once saved.
     */
    suspend fun setPrefs(userId: String, changes: JsonObject): Boolean = run("prefs:$userId") {
        val saved = account.authorized { client.setPrefs(it, userId, changes) }
        _state.update { state ->
            state.copy(overview = state.overview?.let {
                // Only the matching friend's prefs are replaced, with what the server returned
                // rather than with changes.
                it.copy(friends = it.friends.map { f -> if (f.userId == userId) f.copy(prefs = saved) else f })
            })
        }
    }

    /** Star/unstar a friend. */
    fun toggleFavorite(friend: Friend): Job = scope.launch {
        // The new value is the opposite of the given friend snapshot, not of the cached overview.
        setPrefs(friend.userId, buildJsonObject { put("favorite", !friend.prefs.favorite) })
    }

    /** Mute/unmute a friend (server-stored, like [toggleFavorite]). */
    fun toggleMuted(friend: Friend): Job = scope.launch {
        setPrefs(friend.userId, buildJsonObject { put("muted", !friend.prefs.muted) })
    }

    /** Sets the nickname, or clears it when nothing is left after cleaning. */
    suspend fun setNickname(userId: String, nickname: String): Boolean {
        // The cleaned text is cut to at most 32 characters. A name that cleans to empty is sent as
        // JSON null, which clears it.
        val clean = ChatRules.clean(nickname, false).take(32)
        return setPrefs(
            userId,
            buildJsonObject {
                if (clean.isEmpty()) put("nickname", JsonNull) else put("nickname", clean)
            },
        )
    }

    /**
     * Saves the self profile and patches the cached [FriendsMe] on success;
     * callers just toast. Returns false (with an error toast) on failure.
     */
    suspend fun updateMe(changes: JsonObject, saved: UiText? = null): Boolean = try {
        // No busy key or refresh here; on success only me is patched in the cached overview.
        val me = account.authorized { client.updateMe(it, changes) }
        _state.update { state -> state.copy(overview = state.overview?.let { it.copy(me = me) }) }
        // The success toast is shown only when a text is given.
        saved?.let { notifier.info(it) }
        true
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        notifier.error(FriendsLogic.errorText(e))
        false
    }

    /** A sync in the background, e.g. after a setting the overview depends on changed. */
    fun resync() {
        scope.launch { refresh() }
    }

    /**
     * Waypoints friends shared on [server]; with no server named, on the one the launcher is
     * playing on (none there: no waypoints).
     */
    suspend fun sharedWaypoints(server: String?): List<FriendWaypoint> =
        (server ?: myServer())?.let { waypoints.forServer(it) } ?: emptyList()

    /** Acknowledges a received waypoint; false when it is not among the loaded ones. */
    suspend fun ackWaypoint(id: String): Boolean = waypoints.acknowledge(id)

    /** Shares a waypoint with a friend. */
    suspend fun shareWaypoint(body: WaypointBody): FriendWaypoint = waypoints.share(body)

    suspend fun profile(userId: String): FriendProfile =
        account.authorized { client.profile(it, userId) }

    /** Fire-and-report for simple actions: errors toast, then refresh. */
    private fun launch(key: String, block: suspend () -> Unit) {
        scope.launch { run(key, block) }
    }

    /** Runs [block] marked busy under [key], toasting errors; refreshes afterwards unless it set prefs. */
    private suspend fun run(key: String, block: suspend () -> Unit): Boolean {
        // A key already in flight returns false without running. A second accept for the same
        // user, for example, is ignored until the first one finishes.
        if (key in _state.value.busy) return false
        _state.update { it.copy(busy = it.busy + key) }
        var ok = true
        try {
            block()
            // setPrefs already patched the cache, so no refresh is needed. refresh catches its own
            // errors, so ok reflects only block.
            if (!key.startsWith("prefs:")) refresh()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            notifier.error(FriendsLogic.errorText(e))
            ok = false
        } finally {
            // Runs even on cancellation, so a key is never left marked busy.
            _state.update { it.copy(busy = it.busy - key) }
        }
        return ok
    }

    companion object {
        fun of(services: AppServices): FriendsService = services.feature {
            FriendsService(
                account = services.allavel,
                client = FriendsClient(services.http, services.endpoints.allavelApi),
                notifier = services.notifier,
                scope = services.scope,
                enabled = services.settings.state.map { it.onlineFeatures },
                settings = { services.settings.current },
                playedTogether = PlayedTogether(services.paths.root.resolve("friends").resolve("played-together.json")),
                myServer = { currentServer(services) },
                waypoints = WaypointInbox.of(services),
            )
        }

        /**
         * The server the launcher is actively playing on: the hosted world's
         * address, else a joined QuickPlay server via [PresenceGame.serverOf].
         */
        fun currentServer(services: AppServices): String? {
            val running = services.launcher.running.value
            // A hosted world's address wins over any QuickPlay server. Among running entries, the
            // first one with an address is used.
            val hosted = running.firstNotNullOfOrNull {
                services.inGame.hosting.hosted.value[it]?.address
            }
            if (hosted != null) return hosted
            return running.firstNotNullOfOrNull { PresenceGame.serverOf(services.launcher.sessions.value[it]?.quickPlay) }
        }
    }
}

/** The friends service of these app services, built on first use. */
val AppServices.friends: FriendsService get() = FriendsService.of(this)
