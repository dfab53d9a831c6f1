package com.allavel.launcher.features.friends

import com.allavel.launcher.auth.allavel.AllavelAccount
import com.allavel.launcher.auth.allavel.AllavelAuthState
import com.allavel.launcher.core.AppServices
import com.allavel.launcher.core.UserMessage
import com.allavel.launcher.core.settings.BetaFeature
import com.allavel.launcher.core.settings.isEnabled
import com.allavel.launcher.features.ingame.inGame
import com.allavel.launcher.game.launch.GameSession
import com.allavel.launcher.game.launch.QuickPlay
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.ui.shell.ShellController
import java.util.Collections
import java.util.WeakHashMap
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.slf4j.LoggerFactory

/**
 * Keeps the party state the friends panel draws, exposed as a [StateFlow].
 *
 * Each applied state is checked for a new launch by the party leader; such a launch is followed
 * through [follow], which joins the same target on this device.
 */
class PartyService(private val services: AppServices) {

    private val log = LoggerFactory.getLogger(PartyService::class.java)
    private val client = SocialClient(services.http, services.endpoints.allavelApi)
    private val account: AllavelAccount = services.allavel

    private val _state = MutableStateFlow(PartyUiState())
    val state: StateFlow<PartyUiState> = _state.asStateFlow()

    private val refreshLock = Mutex()
    private var started = false

    /** The launch seq this device last handled, per party. */
    private val handled = HashMap<String, Int>()
    private var knownInvites: Set<String>? = null

    /** Game sessions we already reported a start for. */
    private val reported = Collections.newSetFromMap(WeakHashMap<GameSession, Boolean>())

    /**
     * The instance whose launch was reported without a world address, so the address can follow
     * once it is known. Null when no reported launch is waiting for one.
     */
    @Volatile private var awaitingAddress: String? = null

    /** The shell, handed over while it is mounted, so a party follow can route the join through it. */
    @Volatile var shell: ShellController? = null

    private val me: String? get() = (account.state.value as? AllavelAuthState.SignedIn)?.user?.userId

    private fun partiesAndFriendsEnabled(): Boolean =
        services.settings.current.isEnabled(BetaFeature.PARTIES) && services.settings.current.isEnabled(BetaFeature.FRIENDS)

    /** Starts the party watchers once. */
    fun start() {
        // A second call does nothing, so the watchers are never launched twice.
        if (started) return
        started = true
        val friends = FriendsService.of(services)
        services.scope.launch {
            // Poll while signed in with the features on: often in a party, so a leader's launch is followed.
            combine(
                account.state.map { it is AllavelAuthState.SignedIn },
                services.settings.state.map { partiesAndFriendsEnabled() },
                friends.panelVisible,
            ) { signedIn, enabled, visible ->
                (signedIn && enabled) to visible
            }.distinctUntilChanged()
                .collectLatest { (active, visible) ->
                    while (active) {
                        refresh()
                        delay(PartyLogic.pollIntervalMs(_state.value.state?.party != null, visible))
                    }
                }
        }
        // Launches this device leads come from the launcher's own sessions.
        services.scope.launch { watchLeaderLaunches() }
    }

    /** Pull the party and fold it into the state, following any new launch it carries. */
    suspend fun refresh() {
        refreshLock.withLock {
            // Checked inside the lock, so a sign-out or a disabled feature seen while waiting for
            // the lock stops the pull.
            if (!account.isSignedIn || !partiesAndFriendsEnabled()) return
            try {
                apply(account.authorized { client.party(it) })
            } catch (cause: CancellationException) {
                // Rethrown so coroutine cancellation is not swallowed by the Throwable catch
                // below.
                throw cause
            } catch (cause: Throwable) {
                log.debug("Party refresh failed: {}", cause.toString())
                _state.update { it.copy(error = PartyLogic.errorText(cause)) }
            }
        }
    }

    private fun apply(fresh: PartyState) {
        _state.update { it.copy(state = fresh, error = null) }

        // Surface any invites we haven't shown yet.
        val open = UserMessage.Action(UiText.of(FriendsStrings.open)) {
            FriendsService.of(services).openPanel()
        }
        for (invite in PartyLogic.newInvites(knownInvites, fresh.invites)) {
            services.notifier.info(UiText.of(SocialStrings.partyInviteReceived, invite.from.name), open)
        }
        // The next pass compares against this set. Invites are keyed by party id, so a repeat
        // invite to a party still listed raises no second notice.
        knownInvites = fresh.invites.mapTo(HashSet()) { it.partyId }

        val party = fresh.party ?: return
        // Remember the latest launch seq, so the same launch is never followed twice.
        val launch = PartyLogic.launchToFollow(party, me, handled[party.id], System.currentTimeMillis())
        // Record the current seq even when nothing is followed, so a launch already present the
        // first time a party is seen becomes the baseline. launchToFollow gets the previous value,
        // which is null on that first sight.
        handled[party.id] = party.launch?.seq ?: 0
        if (launch != null) follow(party, launch)
    }

    /**
     * Joins the target the leader just launched. A launch without an address yet only announces that
     * the party waits for its world.
     */
    private fun follow(party: Party, launch: PartyLaunch) {
        val target = PartyLogic.target(party, launch)
        val friendJoin = FriendJoinService.of(services)
        val manual = UserMessage.Action(UiText.of(FriendsStrings.join)) {
            friendJoin.pending.value = target
        }

        if (launch.address == null) {
            services.notifier.info(UiText.of(SocialStrings.partyWaitingForWorld, target.name))
            return
        }

        // Auto follow needs a mounted shell, no running game and the follow setting turned on;
        // otherwise it posts the plain "launched" notice with the manual join.
        val menu = shell
        // An empty running list means no game is currently running on this device.
        if (menu != null && services.launcher.running.value.isEmpty() && services.settings.current.partyFollowLaunches) {
            services.scope.launch {
                // runCatching also catches cancellation, so it is rethrown. Any other failure
                // becomes false and leads to the manual-join notice.
                runCatching { friendJoin.joinExisting(menu, target) }
                    .onFailure { if (it is CancellationException) throw it else log.warn("Following the party launch failed", it) }
                    .getOrDefault(false)
                    .also { joined ->
                        if (joined) services.notifier.info(UiText.of(SocialStrings.partyJoining, target.name))
                        else services.notifier.info(UiText.of(SocialStrings.partyNeedsSetup, target.name), manual)
                    }
            }
        } else {
            services.notifier.info(UiText.of(SocialStrings.partyLaunched, target.name), manual)
        }
    }

    /** Reports the game sessions this launcher starts, together with the hosted world address, to the party. */
    private suspend fun watchLeaderLaunches() {
        combine(
            services.launcher.sessions,
            services.inGame.hosting.hosted.map { worlds -> worlds.values.firstNotNullOfOrNull { it.address } },
        ) { sessions, hosted -> sessions to hosted }
            .collect { (sessions, hosted) ->
                val party = _state.value.state?.party ?: return@collect
                // Only the leader's launches are the party's, and only with "launch the party on play" on.
                val leader = PartyLogic.isLeader(party, me) && services.settings.current.partyLaunchOnPlay
                for (session in sessions.values) {
                    // A session is reported when it starts, and again once the address it waited for is known.
                    val addressArrived = hosted != null && awaitingAddress == session.instanceId
                    // reported.add runs first, so a session is marked even on the address-arrived
                    // pass. The weak keys let ended sessions drop out of the set without explicit
                    // removal.
                    if (!reported.add(session) && !addressArrived) continue
                    if (leader) services.scope.launch { report(party.id, session.instanceId, session.quickPlay, hosted) }
                }
            }
    }

    private suspend fun report(partyId: String, instanceId: String, quickPlay: QuickPlay?, hosted: String?) {
        val instance = services.instances.get(instanceId) ?: return
        val pack = if (services.settings.current.isEnabled(BetaFeature.FRIEND_JOIN)) FriendJoinRules.packOf(services, instance) else null
        val body = PartyLogic.launchBody(instance, quickPlay, hosted, pack) ?: return
        // A launch without an address waits for one, so it can be reported once known.
        awaitingAddress = if (body.address == null) instanceId else null
        try {
            val fresh = account.authorized { client.launchParty(it, partyId, body) }
            _state.update { it.copy(state = fresh) }
            services.notifier.info(UiText.of(if (body.address == null) SocialStrings.partyLaunchedWorld else SocialStrings.partyLaunchSent))
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Throwable) {
            services.notifier.error(PartyLogic.errorText(cause))
        }
    }

    fun create() = act("create") { client.createParty(it) }
    /**
     * partyId() throws inside the call when there is no party, so that case lands in act's error
     * notice and re-sync.
     */
    fun invite(friendId: String) = act("invite:$friendId") { client.inviteToParty(it, partyId(), friendId) }
    fun cancelInvite(userId: String) = act("cancel:$userId") {
        client.removePartyInvite(it, partyId(), userId)
        null
    }
    fun remove(userId: String) = act("remove:$userId") { client.removeMember(it, partyId(), userId) }
    fun leave() = act("leave") {
        client.leaveParty(it, partyId())
        null
    }

    /** The leader's way out of the party (the API has no separate disband call): the leader leaves it. */
    fun disband() = act("disband") {
        client.leaveParty(it, partyId())
        null
    }

    /** Leaves the current party, if any, before joining the invited one. */
    fun accept(invite: PartyInvite) = act("accept:${invite.partyId}") {
        // The current party is left before the join is sent.
        _state.value.state?.party?.let { current -> client.leaveParty(it, current.id) }
        client.joinParty(it, invite.partyId)
    }
    fun decline(invite: PartyInvite) = act("decline:${invite.partyId}") {
        // With no signed-in user, nothing is removed and the call only leads to a refresh.
        me?.let { mine -> client.removePartyInvite(it, invite.partyId, mine) }
        null
    }

    /** The party id for a party-scoped call. */
    private fun partyId(): String = _state.value.state?.party?.id ?: error("Not in a party")

    /** Run a party mutation; `null` means the call returns no party state, so it is refreshed instead. */
    private fun act(key: String, call: suspend (String) -> PartyState?) {
        // The key names the action and its target, so the same action on the same target is
        // ignored while in flight. Different targets can run side by side.
        if (key in _state.value.busy) return
        _state.update { it.copy(busy = it.busy + key) }
        services.scope.launch {
            try {
                val fresh = account.authorized { call(it) }
                // Mutex is not reentrant and refresh() takes refreshLock itself, so it runs
                // outside withLock. Only apply() runs under the lock here, keeping it from
                // interleaving with a concurrent refresh.
                if (fresh != null) refreshLock.withLock { apply(fresh) } else refresh()
            } catch (cause: CancellationException) {
                throw cause
            } catch (cause: Throwable) {
                services.notifier.error(PartyLogic.errorText(cause))
                // Re-sync after a failed action.
                refresh()
            } finally {
                // Cleared in finally, so the key is freed on success, failure and cancellation
                // alike.
                _state.update { it.copy(busy = it.busy - key) }
            }
        }
    }

    companion object {
        /** One shared instance per [AppServices]. */
        fun of(services: AppServices): PartyService = services.feature(PartyService::class) { PartyService(services) }
    }
}
