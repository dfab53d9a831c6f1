package com.allavel.launcher.features.ingame

import com.allavel.launcher.auth.allavel.AllavelApiException
import com.allavel.launcher.core.AppServices
import com.allavel.launcher.core.settings.BetaFeature
import com.allavel.launcher.core.settings.LauncherSettings
import com.allavel.launcher.core.settings.isEnabled
import com.allavel.launcher.features.friends.*
import com.allavel.launcher.features.hosting.SecretTunnelTokens
import com.allavel.launcher.features.hosting.tunnel.RelayStrings
import com.allavel.launcher.features.hosting.tunnel.TunnelProblem
import com.allavel.launcher.features.hosting.tunnel.TunnelState
import com.allavel.launcher.features.safety.MessageFilter
import com.allavel.launcher.features.safety.StreamerMode
import com.allavel.launcher.features.safety.StreamerOptions
import com.allavel.launcher.features.safety.reportUser
import com.allavel.launcher.features.safety.safety
import com.allavel.launcher.features.telemetry.usage
import com.allavel.launcher.features.testlab.bisect.ModMetadata
import com.allavel.launcher.features.worlds.worlds
import com.allavel.launcher.game.launch.LaunchBridge
import com.allavel.launcher.i18n.Language
import com.allavel.launcher.instances.Instance
import kotlin.io.path.extension
import kotlin.io.path.listDirectoryEntries
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.serialization.json.*
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import org.slf4j.LoggerFactory

/**
 * The wiring of the in-game companion bridge.
 *
 * A per-launch [GameBridgeServer] is started before the game; the launch passes
 * `-Denzonic.bridge.port` and `ALLAVEL_BRIDGE_TOKEN` to it. The in-game mod connects and is told
 * which beta features are on. Requests from the mod (open world to friends, backups, the friends
 * overlay, waypoints, blocking and reporting) are served by the launcher's own services, and each
 * request checks its beta flag at the moment it arrives.
 */
class InGameBridge(private val services: AppServices) {

    private val log = LoggerFactory.getLogger(InGameBridge::class.java)

    /** Worlds opened to friends from inside the game. Host settings and routing are read live;
     *  tunnel tokens are kept per instance and world. */
    val hosting: WorldHosting = WorldHosting(
        scope = services.scope,
        settings = { services.hosting.settings.current },
        tokens = { instanceId, worldDir, relay -> SecretTunnelTokens(
            services.secrets, WorldHosting.tokenId(instanceId, worldDir), relay) },
        routing = { services.hosting.routing },
    )

    private val friends: FriendsService get() = FriendsService.of(services)

    private val chat: FriendChatService get() = FriendChatService.of(services)

    /** The bridge handler for one launch of [instanceId]. */
    inner class Session internal constructor(private val instanceId: String, private val gameDir: Path) : BridgeHandler {
        // Read on each access, so every check sees the settings as they are now.
        private val settings: LauncherSettings get() = services.settings.current
        @Volatile private var watchers: Job? = null
        /** The port this session's bridge server listens on (set by [prepare]); reserved when a world
         *  is opened so the two never share a port. */
        @Volatile var bridgePort: Int? = null
        /** Whether this session asked the friends service for fast polling. */
        @Volatile private var pollingFast = false

        private fun instance(): Instance =
            services.instances.get(instanceId)
                ?: throw BridgeError("no_instance", "The instance no longer exists")

        /** The switches for [s], with the streamer-mode flags as a sub-object. */
        private fun features(s: LauncherSettings = settings, streamer: StreamerOptions? = StreamerMode.flow.value) = buildJsonObject {
            put("openWorld", s.isEnabled(BetaFeature.OPEN_WORLD))
            put("overlay", s.isEnabled(BetaFeature.INGAME_OVERLAY))
            put("backups", s.isEnabled(BetaFeature.CLIENT_BACKUPS))
            put("friends", s.isEnabled(BetaFeature.FRIENDS))
            put("waypoints", s.isEnabled(BetaFeature.SHARE_WAYPOINTS))
            put("safety", s.isEnabled(BetaFeature.MESSAGE_SAFETY))
            putJsonObject("streamer") {
                put("on", streamer != null)
                put("names", streamer?.names ?: false)
                put("addresses", streamer?.addresses ?: false)
                put("messages", streamer?.messages ?: false)
                put("coordinates", streamer?.coordinates ?: false)
            }
        }

        /** The `ready` handshake: the feature switches plus the instance the game runs from. */
        override fun ready(): JsonObject {
            // Uses get() rather than instance(), so a missing instance gives empty strings instead
            // of failing the handshake.
            val inst = services.instances.get(instanceId)
            return buildJsonObject {
                put("features", features())
                put("instance", inst?.name ?: "")
                put("mc", inst?.minecraftVersion ?: "")
                put("loader", inst?.loader?.id ?: "")
            }
        }

        override fun connected(connection: BridgeConnection) {
            // A second connection for the same instance replaces the first in the map.
            connections[instanceId] = connection
            // Cancels the previous connection's watchers before the new ones start, so only one
            // set pushes at a time.
            watchers?.cancel()
            watchers = services.scope.launch {
                // The three watchers share one scope, so cancelling watchers stops all of them
                // together.
                coroutineScope {
                    launch { pushFriends(connection) }
                    launch { watchFriends() }
                    launch { pushMessages(connection) }
                }
            }
        }

        /** Pushes the shared chat's incoming messages into the game over this connection. */
        private suspend fun pushMessages(connection: BridgeConnection) {
            chat.start()
            chat.incoming.collect { message ->
                if (!overlayOn()) return@collect
                // Messages from anyone not on the current friends list are never pushed.
                val friend = friends.state.value.overview?.friends?.find { it.userId == message.from } ?: return@collect
                connection.push("message", buildJsonObject {
                    put("friend", friend.userId)
                    put("name", FriendsLogic.displayName(friend).take(64))
                })
            }
        }

        override fun disconnected(connection: BridgeConnection) {
            // This removes the entry only while it still maps to this connection. A late
            // disconnect of an older connection therefore leaves a newer one registered by
            // connected() in place.
            connections.remove(instanceId, connection)
            watchers?.cancel()
            watchers = null
            // The normal poll rate is restored only when this session asked for fast polling.
            if (pollingFast) {
                pollingFast = false
                friends.panelHidden() // drop back to the normal poll rate
            }
            // A hosted world belongs to the game's lifetime: never leave a tunnel running after it.
            hosting.close(instanceId)
        }

        /** The game process is gone: stop the watchers and the fast friends poll. */
        fun ended() {
            watchers?.cancel()
            if (pollingFast) {
                pollingFast = false
                friends.panelHidden() // drop back to the normal poll rate
            }
        }

        /** Follows the overlay prerequisites in the settings; when they are switched off, the fast
         *  friends poll is dropped. */
        private suspend fun watchFriends() {
            services.settings.state
                .map { it.isEnabled(BetaFeature.INGAME_OVERLAY) && it.isEnabled(BetaFeature.FRIENDS) }
                .distinctUntilChanged()
                .collect { on ->
                    if (on && !pollingFast) {
                        pollingFast = true
                        friends.startPolling()
                        friends.panelShown()
                    }
                    if (!on && pollingFast) {
                        pollingFast = false
                        friends.panelHidden()
                    }
                }
        }

        /** Both overlay prerequisites effectively on. */
        private fun overlayOn() = settings.isEnabled(BetaFeature.INGAME_OVERLAY) && settings.isEnabled(BetaFeature.FRIENDS)

        /** Pushes the friends list whenever the friends overview or the unread counts change, and
         *  announces invites that arrive while the game runs. */
        private suspend fun pushFriends(connection: BridgeConnection) {
            var online: JsonObject? = null
            var invites: Set<String>? = null
            // The unread counts are part of the key only to trigger a new snapshot. friendsJson
            // reads them from the chat state itself.
            combine(friends.state.map { it.overview }, chat.state.map { it.unread }) { overview, unread -> overview to unread }
                .distinctUntilChanged()
                .collect { (overview, _) ->
                    if (overview == null || !overlayOn()) return@collect
                    val snapshot = friendsJson(overview.friends)
                    // JSON objects compare by content, so an unchanged list is not pushed again.
                    if (snapshot != online) {
                        online = snapshot
                        connection.push("friends", snapshot)
                    }
                    // The baseline is null until the first non-null overview arrives with the
                    // overlay on.
                    val seen = invites
                    invites = overview.invites.map { it.id }.toSet()
                    // The first snapshot only sets the baseline; later ones announce new invites.
                    if (seen != null) overview.invites.filter { it.id !in seen }.forEach { connection.push("invite", inviteJson(it)) }
                }
        }

        /** Requests from the mod. `status` is always answered; every other operation checks its
         *  beta flags (and, for the friends surfaces, the Allavel sign-in) first. */
        override suspend fun handle(request: BridgeProtocol.Request, connection: BridgeConnection): JsonObject = when (request.op) {
            // Answered whatever the beta flags and sign-in state are.
            BridgeOp.STATUS -> buildJsonObject {
                put("features", features())
                put("signedIn", services.allavel.isSignedIn)
                put("hosting", hostingJson(hosting.hosted.value[instanceId]))
                put("telemetry", services.usage.status())
            }
            BridgeOp.OPEN_WORLD -> openWorld(request.int("port"), request.string("world"), request.stringOrNull("name"))
            BridgeOp.CLOSE_WORLD -> { require(BetaFeature.OPEN_WORLD); hosting.close(instanceId); JsonObject(emptyMap()) }

            BridgeOp.FRIENDS -> { requireOverlay(); friendsJson(currentOverview().friends) }
            BridgeOp.INVITES -> { requireOverlay(); invitesJson(currentOverview().invites) }
            BridgeOp.INVITE -> invite(request.string("friend"))
            BridgeOp.JOIN_INVITE -> joinInvite(request.string("invite"))
            // The invite must still be on the overview the launcher holds; no refresh is made
            // first.
            BridgeOp.DISMISS_INVITE -> { requireOverlay(); findInvite(request.string("invite")).let { friends.dismissInvite(it.id); JsonObject(emptyMap()) } }

            BridgeOp.BACKUP_WORLD -> backup(request.string("world"), connection)

            BridgeOp.MESSAGES -> { requireOverlay(); friendOf(request.string("friend")).let { chat.ensureLoaded(it.userId); chat.pollSoon(); messagesJson(it) } }
            BridgeOp.SEND_MESSAGE -> { requireOverlay(); val friend = friendOf(request.string("friend"))
                // The text is cleaned before the emptiness check, so text that cleans to nothing
                // is rejected as empty.
                ChatRules.clean(request.string("text")).ifEmpty { throw BridgeError("bad_request", "The message is empty") }
                    .let { text ->
                        try { chat.sendOrThrow(friend.userId, ChatRules.textBody(text))
                            ?: throw BridgeError("busy", "A message to this friend is still being sent") }
                        catch (e: CancellationException) { throw e }
                        catch (e: BridgeError) { throw e }
                        catch (e: Exception) { throw BridgeError((e as? AllavelApiException)?.code ?: "send_failed", (e as? AllavelApiException)?.detail ?: e.message ?: e.javaClass.simpleName) }
                    }
                messagesJson(friend) }
            BridgeOp.READ_MESSAGES -> { requireOverlay(); friendOf(request.string("friend")).let { chat.markRead(it.userId); JsonObject(emptyMap()) } }

            BridgeOp.SHARE_WAYPOINT -> shareWaypoint(request)
            BridgeOp.SHARED_WAYPOINTS -> { requireWaypoints(); val waypoints = apiCall("waypoints_failed") { friends.sharedWaypoints(request.stringOrNull("server")) }
                buildJsonObject {
                put("waypoints", buildJsonArray { for (w in waypoints) add(buildJsonObject {
                    put("id", w.id); put("from", w.from.name.take(64)); put("name", gameText(w.name))
                    // Only the low 24 RGB bits are sent; 0x7F123456 becomes 0x123456.
                    put("x", w.x); put("y", w.y); put("z", w.z); put("dimension", w.dimension); put("color", w.color and 0xFFFFFF)
                }) })
            } }
            BridgeOp.ACK_WAYPOINT -> { requireWaypoints(); apiCall("ack_failed") { friends.ackWaypoint(request.string("id")) }; JsonObject(emptyMap()) }

            // Blocking and reporting are gated on MESSAGE_SAFETY as well as the overlay.
            BridgeOp.BLOCK_FRIEND -> { requireOverlay(); require(BetaFeature.MESSAGE_SAFETY); val friend = friendOf(request.string("friend"))
                if (!friends.blockNow(friend.userId)) throw BridgeError("block_failed", "The friend could not be blocked; try again in the launcher")
                buildJsonObject { put("name", FriendsLogic.displayName(friend).take(64)) } }
            BridgeOp.REPORT_FRIEND -> { requireOverlay(); require(BetaFeature.MESSAGE_SAFETY); val friend = friendOf(request.string("friend"))
                // An absent "block" argument, or any value other than 1, means the friend is
                // reported without being blocked.
                val alsoBlock = (request.args["block"] as Int?) == 1
                val name = FriendsLogic.displayName(friend)
                if (!services.safety.reportUser(services, friend.userId, name, request.string("reason"), "overlay", null, request.stringOrNull("message"), alsoBlock))
                    throw BridgeError("report_failed", "The report could not be sent; try again in the launcher")
                buildJsonObject { put("name", name.take(64)); put("blocked", alsoBlock) } }
        }

        /** Waypoint operations need the waypoint flag in addition to the overlay prerequisites. */
        private fun requireWaypoints() { requireOverlay(); require(BetaFeature.SHARE_WAYPOINTS) }

        /** Runs a launcher API call; an [AllavelApiException] keeps its server code and detail,
         *  anything else surfaces under [fallback]. */
        private suspend fun <T> apiCall(fallback: String, block: suspend () -> T): T = try {
            block()
        } catch (e: CancellationException) {
            // Rethrown so cancellation keeps propagating and is not reported to the mod as a
            // failed call.
            throw e
        } catch (e: BridgeError) {
            // A BridgeError from inside the block keeps its own code rather than taking the
            // fallback.
            throw e
        } catch (e: Exception) {
            throw BridgeError((e as? AllavelApiException)?.code ?: fallback, (e as? AllavelApiException)?.detail ?: e.message ?: e.javaClass.simpleName)
        }

        /** Shares a waypoint with a friend. The server is the one the mod names if it is valid,
         *  else the address of the world this instance has opened to friends. */
        private suspend fun shareWaypoint(request: BridgeProtocol.Request): JsonObject { requireWaypoints(); val friend = friendOf(request.string("friend"))
            // A server name that fails validServer is ignored, not rejected. The world this
            // instance hosts is used instead.
            val server = request.stringOrNull("server")?.takeIf { FriendsLogic.validServer(it) }
                ?: hosting.hosted.value[instanceId]?.address
                ?: throw BridgeError("not_on_server",
                    "Join a server or open your world to friends to share waypoints")
            val name = WaypointShareLogic.name(request.string("name"))
                ?: throw BridgeError("bad_request", "The waypoint needs a name")
            // White unless the mod sends a colour.
            val color = (request.args["color"] as Int?) ?: 0xFFFFFF
            val body = WaypointBody(
                friend.userId, server, name,
                request.int("x"), request.int("y"), request.int("z"),
                request.string("dimension"),
                color,
            )
            apiCall("share_failed") { friends.shareWaypoint(body) }
            return buildJsonObject { put("name", FriendsLogic.displayName(friend).take(64)) }
        }

        private suspend fun friendOf(id: String) = currentOverview().friends.find { it.userId == id }
            ?: throw BridgeError("not_friends", "You can only message friends")

        /** The newest [OVERLAY_MESSAGES] messages of the conversation with [friend]. The user's own
         *  messages pass through streamer mode, the friend's through the message filter. */
        private fun messagesJson(friend: Friend): JsonObject {
            val myId = friends.state.value.overview?.me?.userId
            // Only the newest OVERLAY_MESSAGES (30) are sent; a shorter conversation is sent
            // whole.
            val messages = chat.state.value.conversations[friend.userId].orEmpty().takeLast(OVERLAY_MESSAGES)
            return buildJsonObject {
                put("friend", friend.userId)
                put("name", FriendsLogic.displayName(friend).take(64))
                put("messages", buildJsonArray {
                    for (m in messages) add(buildJsonObject {
                        put("id", m.id)
                        put("mine", m.from == myId)
                        put("kind", m.kind)
                        // The user's own text goes through streamer mode and the friend's through
                        // the message filter. Both then get the game-text cleanup and cap.
                        put("text", gameText(if (m.from == myId) StreamerMode.message(m.text) else MessageFilter.outside(m.text)))
                    })
                })
            }
        }

        private fun require(feature: BetaFeature) {
            if (!settings.isEnabled(feature))
                throw BridgeError("feature_off", "Turn on \"${feature.title.en}\" in the Allavel Launcher › Settings › Beta features")
        }

        private fun requireOverlay() {
            require(BetaFeature.INGAME_OVERLAY); require(BetaFeature.FRIENDS)
            // The sign-in is checked only after both beta flags pass, so a disabled feature is
            // reported before a sign-in problem.
            if (!services.allavel.isSignedIn) throw BridgeError("signed_out", "Sign in to Allavel in the launcher to see your friends")
        }

        /** The launcher's friends overview; loaded once here if the launcher has none yet. */
        private suspend fun currentOverview(): FriendsOverview {
            // A loaded overview is returned without a refresh. Only an empty state triggers one
            // refresh here.
            friends.state.value.overview?.let { return it }
            friends.refresh()
            return friends.state.value.overview
                ?: throw BridgeError("friends_unavailable", if (friends.state.value.error != null) "Friends could not be loaded" else "Friends are loading")
        }

        /** The folder of [world] in this game's saves; runs on the IO pool. */
        private suspend fun openWorldDir(world: String): Path =
            withContext(Dispatchers.IO) {
                val saves = gameDir.resolve("saves")
                val dir = saves.resolve(world).normalize()
                // The world name comes from the game: it must name a folder directly under saves/.
                if (dir.parent != saves.normalize() || !Files.isDirectory(dir))
                    throw BridgeError("no_world", "That world could not be found")
                dir
            }

        /** Opens [world] to friends and returns the hosting state (the join address is `address`). */
        private suspend fun openWorld(port: Int, world: String, name: String?): JsonObject {
            require(BetaFeature.OPEN_WORLD)
            val dir = openWorldDir(world)
            // The name the mod sends wins if it is non-blank. Otherwise the world's own display
            // name is used, then the folder name.
            val displayName = name?.trim()?.ifEmpty { null }
                ?: withContext(Dispatchers.IO) { WorldHosting.displayName(dir) } ?: world
            // Ports already in use by this launcher must not be picked for the tunnel.
            val reserved = setOfNotNull(bridgePort) + services.hosting.local.servers.value.map { it.port }
            val hosted = hosting.open(instanceId, world, displayName, port, instance().minecraftVersion, reserved)
            return hostingJson(hosted)
        }

        /** Invites a friend to the world this instance has opened: its address, the game version
         *  and loader, and the mods in the game's mods folder. */
        private suspend fun invite(friendId: String): JsonObject {
            require(BetaFeature.OPEN_WORLD); requireOverlay()
            val hosted = hosting.hosted.value[instanceId]
            val address = hosted?.address
            // A hosted world without an address yet cannot be invited to.
            if (hosted == null || address == null) throw BridgeError("not_hosting", "Open your world to friends first")
            val friend = currentOverview().friends.find { it.userId == friendId }
                ?: throw BridgeError("not_friends", "You can only invite friends")
            val inst = instance()
            val mods = withContext(Dispatchers.IO) { hostMods(gameDir) }
            try { friends.sendInvite(friend.userId, address, hosted.name.take(64),
                FriendGame(inst.minecraftVersion, inst.loader.id), mods) }
            catch (e: CancellationException) { throw e }
            catch (e: Exception) { throw BridgeError((e as? AllavelApiException)?.code ?: "invite_failed", (e as? AllavelApiException)?.detail ?: e.message ?: e.javaClass.simpleName) }
            return buildJsonObject { put("name", friend.name) }
        }

        /** An invite still on the launcher's friends overview. */
        private fun findInvite(id: String): FriendInvite =
            friends.state.value.overview?.invites?.find { it.id == id }
                ?: throw BridgeError("no_invite", "This invite has expired")

        /** Hands back the host's address if this instance can join the world, and dismisses the
         *  invite so the overlay stops showing it. */
        private suspend fun joinInvite(id: String): JsonObject {
            requireOverlay()
            val invite = findInvite(id)
            val inst = instance()
            if (!FriendsLogic.inviteCompatible(invite, inst.minecraftVersion, inst.loader.id))
                throw BridgeError("incompatible", "${invite.from.name}'s world needs Minecraft ${FriendsLogic.gameLabel(invite.game)}")
            // A failed dismissal does not stop the join.
            runCatching { friends.dismissInvite(invite.id) }
                .exceptionOrNull()?.let { log.debug("Dismissing a joined invite failed: {}", it.toString()) }
            return buildJsonObject { put("address", invite.address); put("name", invite.world ?: invite.from.name) }
        }

        /** Backs up [world] from the running game, pushing `backup` progress events. */
        private suspend fun backup(world: String, connection: BridgeConnection): JsonObject {
            require(BetaFeature.CLIENT_BACKUPS)
            // Validates the world name first, so a bad name fails with no_world before the
            // instance is looked up. The path itself is not kept here.
            openWorldDir(world)
            val inst = instance()
            // The display name falls back to the folder name when the world gives none.
            val name = withContext(Dispatchers.IO) { WorldHosting.displayName(openWorldDir(world)) } ?: world
            var sent = -1
            val backup = try {
                services.worlds.backupFromGame(inst, world, name, gameDir) { p ->
                    // a 5%-step progress line is plenty for a bar, and keeps the channel quiet
                    (p * 100).toInt().let { if (it / 5 != sent / 5) { sent = it; connection.push("backup", buildJsonObject { put("progress", p.toDouble()) }) } }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                throw BridgeError("backup_failed", e.message ?: e.javaClass.simpleName)
            }
            return buildJsonObject {
                put("file", backup.path.fileName.toString()); put("size", backup.sizeBytes)
            }
        }

        /** The hosting state of this instance; no hosted world reads as `stopped`. `message` is set
         *  while the tunnel retries or has failed. */
        private fun hostingJson(hosted: HostedWorld?): JsonObject {
            // With no hosted world the state reads as stopped, and no address, world or name is
            // added.
            val state = hosted?.state ?: TunnelState.Stopped
            return buildJsonObject {
                put("state", when (state) {
                    TunnelState.Stopped -> "stopped"
                    TunnelState.Connecting -> "connecting"
                    is TunnelState.Online -> "online"
                    is TunnelState.Retrying -> "retrying"
                    is TunnelState.Failed -> "failed"
                })
                hosted?.address?.let { put("address", it) }
                if (hosted != null) { put("world", hosted.world); put("name", hosted.name) }
                problemText(state)?.let { put("message", it) }
            }
        }

        private fun friendsJson(list: List<Friend>) = buildJsonObject {
            put("friends", buildJsonArray {
                for (f in FriendsLogic.sorted(list)) add(buildJsonObject {
                    put("id", f.userId)
                    put("name", FriendsLogic.displayName(f).take(64))
                    put("status", when (FriendsLogic.status(f.presence)) {
                        FriendStatus.PLAYING -> "playing"; FriendStatus.IN_LAUNCHER -> "launcher"
                        FriendStatus.ONLINE -> "online"; FriendStatus.IDLE -> "idle"; FriendStatus.OFFLINE -> "offline"
                    })
                    f.presence.game?.let { put("game", FriendsLogic.gameLabel(it)) }
                    f.presence.instance?.let { put("instance", it.take(64)) }
                    if (f.presence.hosting) put("hosting", true)
                    // The launcher's unread count for this friend, only when there is something unread.
                    chat.state.value.unread[f.userId]?.takeIf { it > 0 }?.let { put("unread", it) }
                })
            })
        }

        /** One invite: sender, world, game label, whether this instance can join it, and up to 20
         *  of the host's mod names; `modCount` is always the full number. */
        private fun inviteJson(i: FriendInvite) = buildJsonObject {
            put("id", i.id)
            put("from", i.from.name.take(64))
            i.world?.let { put("world", it.take(64)) }
            put("game", FriendsLogic.gameLabel(i.game))
            // An invite counts as incompatible when the instance no longer exists.
            put("compatible", services.instances.get(instanceId)?.let { FriendsLogic.inviteCompatible(i, it.minecraftVersion, it.loader.id) } ?: false)
            // At most 20 mod names of up to 40 characters each are listed. modCount below still
            // gives the full count.
            put("mods", buildJsonArray { for (m in i.mods.take(20)) add(m.name.take(40)) })
            put("modCount", i.mods.size)
        }

        private fun invitesJson(list: List<FriendInvite>) = buildJsonObject {
            put("invites", buildJsonArray { for (it in list) add(inviteJson(it)) })
        }
    }

    /** The live connection per instance, read by [pushToGame]. */
    private val connections = ConcurrentHashMap<String, BridgeConnection>()

    /** Pushes an event to the running game for [instanceId]. Returns whether an open connection
     *  was there to take it. */
    fun pushToGame(instanceId: String, event: String, data: JsonObject): Boolean {
        // A registered connection that is no longer open counts as no connection, and the event is
        // dropped.
        connections[instanceId]?.takeIf { it.isOpen }?.let {
            it.push(event, data)
            return true
        }
        return false
    }

    /** Whether any feature that needs the bridge is on. */
    fun wanted(settings: LauncherSettings = services.settings.current) =
        FEATURES.any { settings.isEnabled(it) }

    /**
     * Start the bridge for [instance], or return null if no feature needs it.
     * Called before every launch: each start gets its own port and token, so concurrent games
     * never collide, and everything is released through the returned [LaunchBridge]'s close action.
     */
    fun prepare(instance: Instance, gameDir: Path): LaunchBridge? {
        // With none of FEATURES on, no server or token is created and the launch gets no bridge
        // arguments.
        if (!wanted()) return null
        val token = BridgeProtocol.randomToken()
        val session = Session(instance.id, gameDir)
        val server = GameBridgeServer(token, session, services.scope).start()
        // Set right after the server starts, so any later openWorld from this session reserves
        // this port.
        session.bridgePort = server.port
        log.info("Bridge for {} listening on 127.0.0.1:{}", instance.id, server.port)
        return LaunchBridge(
            listOf("-Denzonic.bridge.port=${server.port}"),
            mapOf("ALLAVEL_BRIDGE_TOKEN" to token),
            server.port,
        ) {
            // The server is closed first so no new requests arrive while the session and hosting
            // are torn down.
            server.close()
            session.ended()
            // Closes any hosted world for the instance even if disconnected() never ran.
            hosting.close(instance.id)
        }
    }

    companion object {
        /** The beta features that need the bridge; with none of them on, no bridge is started. */
        val FEATURES = listOf(BetaFeature.OPEN_WORLD, BetaFeature.INGAME_OVERLAY, BetaFeature.CLIENT_BACKUPS, BetaFeature.HEAP_WATCHER, BetaFeature.STREAMER_MODE)

        /** Messages per conversation payload: the newest ones are sent. */
        const val OVERLAY_MESSAGES = 30

        /** Chat text made safe for the game: cleaned, `§` formatting codes removed, and cut to 500
         *  UTF-16 units plus an ellipsis without splitting a surrogate pair. */
        fun gameText(text: String): String {
            val clean = ChatRules.clean(text).replace("§", "")
            if (clean.length <= 500) return clean
            // Cuts at 500 UTF-16 units, or at 499 when index 499 is the first half of a surrogate
            // pair, so the pair is never split. For example, a 600-unit text with a high surrogate
            // at 499 keeps units 0–498 and gets "…" appended.
            val cut = if (Character.isHighSurrogate(clean[499])) 499 else 500
            return clean.substring(0, cut) + "…"
        }

        /** The host's mods for an invite: the `.jar` files directly in `mods/`, read through their
         *  mod metadata. Only ids that look like mod ids are kept, names lose control characters and
         *  are capped at 100 characters, duplicates by id are dropped and at most 100 are returned. */
        fun hostMods(gameDir: Path): List<FriendInviteMod> {
            val modsDir = gameDir.resolve("mods")
            // A mods folder that is itself a symbolic link is treated as absent.
            if (!Files.isDirectory(modsDir, LinkOption.NOFOLLOW_LINKS)) return emptyList()
            return modsDir.listDirectoryEntries()
                .filter { Files.isRegularFile(it) && it.extension.equals("jar", ignoreCase = true) }
                .sortedBy { it.fileName.toString() }
                .mapNotNull { jar ->
                    val meta = ModMetadata.read(jar) ?: return@mapNotNull null
                    // Only the first id in the metadata is used, lowercased before it is matched.
                    val id = meta.ids.firstOrNull()?.lowercase() ?: return@mapNotNull null
                    if (!MOD_ID.matches(id)) return@mapNotNull null
                    // The name falls back to the id when it is missing or empty after control
                    // characters are stripped and it is trimmed.
                    FriendInviteMod(id, (meta.name ?: id).filterNot(Char::isISOControl).trim().take(100).ifEmpty { id })
                }
                .distinctBy { it.id }
                .take(100)
        }

        /**
         * Ids are 1 to 64 characters long and start with a lowercase letter or digit.
         */
        private val MOD_ID = Regex("^[a-z0-9][a-z0-9_.-]{0,63}$")

        /** The tunnel's problem as English text, or `null` when the state has none. */
        internal fun problemText(state: TunnelState): String? = when (state) {
            is TunnelState.Retrying -> describe(state.problem); is TunnelState.Failed -> describe(state.problem); else -> null
        }

        private fun describe(p: TunnelProblem) = when (p) {
            is TunnelProblem.RelayUnreachable -> "The Allavel tunnel (${p.relay}) cannot be reached: ${p.detail}"
            is TunnelProblem.RelayError -> "The Allavel tunnel refused: ${p.message} (${p.code})"
            is TunnelProblem.Disconnected -> "Disconnected from the Allavel tunnel: ${p.detail}"
            is TunnelProblem.Account -> "Allavel Relay: ${p.error.uiText.resolve(Language.EN)}"
            is TunnelProblem.PinRejected -> RelayStrings.pinText(p).resolve(Language.EN)
        }
    }
}
