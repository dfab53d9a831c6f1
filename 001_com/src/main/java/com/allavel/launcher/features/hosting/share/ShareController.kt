/*
 * Lets the player share servers they run themselves through relay tunnels, and keeps the shares in
 * a JsonFileStore over shares.json. Two concurrent maps, keyed by share id, hold each open
 * tunnel's TunnelSetup and the coroutine that follows its state. open and close keep the two maps
 * in step. publish rebuilds the share list of the exposed state from the saved shares and the live
 * tunnel states, and every public change to shares ends by calling it. A second part installs or
 * removes the background agent: AgentInstaller does the work, and the agent's credentials,
 * registered with the relay under the signed-in account, are kept in the secret store.
 */
package com.allavel.launcher.features.hosting.share

import com.allavel.launcher.core.net.launcherJson
import com.allavel.launcher.core.storage.JsonFileStore
import com.allavel.launcher.core.storage.SecretStore
import com.allavel.launcher.features.hosting.HostingSettingsRepository
import com.allavel.launcher.features.hosting.TunnelRoute
import com.allavel.launcher.features.hosting.TunnelRouting
import com.allavel.launcher.features.hosting.TunnelSetup
import com.allavel.launcher.features.hosting.tunnel.RelayAccountClient
import com.allavel.launcher.features.hosting.tunnel.TunnelProblem
import com.allavel.launcher.features.hosting.tunnel.TunnelState
import com.allavel.launcher.i18n.UiText
import io.ktor.client.HttpClient
import java.io.IOException
import java.net.InetAddress
import java.nio.file.Path
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.slf4j.LoggerFactory

/**
 * Shares servers the player runs themselves through the hosting settings' relay: finds them ([scan], [probeAddress]),
 * keeps the list of shares in `shares.json` under [appRoot], runs one relay tunnel per active share
 * (through [routing]), and installs or removes the background agent that keeps them online.
 */
class ShareController(
    private val http: HttpClient,
    private val secrets: SecretStore,
    private val appRoot: Path,
    private val scope: CoroutineScope,
    private val routing: TunnelRouting,
    private val signedInUserId: () -> String?,
    private val accessToken: suspend (refresh: Boolean) -> String,
    private val settings: HostingSettingsRepository,
) {
    private val log = LoggerFactory.getLogger(ShareController::class.java)
    /**
     * The trailing lambda supplies an empty ShareFile as the store's default value.
     */
    private val file = JsonFileStore(
        file = appRoot.resolve("shares.json"),
        serializer = ShareFile.serializer(),
        json = launcherJson,
    ) { ShareFile() }
    private val scanner = ServerScanner()
    /** The saved hosting settings (custom relay, TLS, relay API), read at each use. */
    private val relaySettings get() = settings.current
    /**
     * A getter, so each use reads the current settings. A missing or blank relayApi falls back to
     * RelayAccountClient's default base URL.
     */
    private val relayBase get() = relaySettings.relayApi?.takeIf { it.isNotBlank() } ?: RelayAccountClient.defaultBaseUrl()
    /**
     * Lazy: relayBase is read once, when the installer is first needed, and that value stays with
     * the installer.
     */
    private val installer by lazy { AgentInstaller(http, relayBase, appRoot.resolve("relay-agent")) }

    /**
     * An entry exists here, and in watchers, only between open and close of that share.
     */
    private val tunnels = ConcurrentHashMap<String, TunnelSetup>()
    private val watchers = ConcurrentHashMap<String, Job>()
    /**
     * Set by start and by share; once set, start returns at once.
     */
    @Volatile private var started = false
    @Volatile private var visible = false

    /**
     * Seeded at construction; publish and refreshAccount refresh signedIn later.
     */
    private val _state = MutableStateFlow(ShareUiState(signedIn = signedInUserId() != null))
    val state: StateFlow<ShareUiState> = _state.asStateFlow()

    /** Whether any share is saved, so the tunnels are worth resuming on start. */
    val hasShares: Boolean get() = file.value.shares.isNotEmpty()

    /** Opens the tunnels of the saved, unpaused shares; later calls do nothing. */
    fun start() {
        if (started) return
        started = true
        // Paused shares stay saved but get no tunnel.
        file.value.shares.filterNot { it.paused }.forEach { open(it) }
        publish()
    }

    /** Marks the share view as shown or left; showing it refreshes the plan and the background service. */
    fun setVisible(on: Boolean) {
        visible = on
        // Launched in the controller's scope and not awaited, so this returns before the refresh
        // finishes.
        if (on) scope.launch { refreshAccount() }
    }

    suspend fun scan() {
        // Clears any earlier error when the scan begins.
        _state.update { it.copy(scanning = true, error = null) }
        try {
            val found = scanner.scan()
            // servers and scanned are only updated on success; an exception from the scanner
            // propagates to the caller.
            _state.update { it.copy(servers = found, scanned = true) }
        } finally {
            // In finally, so a failing scan still clears the scanning flag.
            _state.update { it.copy(scanning = false) }
        }
    }

    /** Confirms a server at an address the player typed; failures come as [ShareException]. */
    suspend fun probeAddress(host: String, port: Int): DetectedServer {
        // Bad ports and refused hosts throw here, before any probe is attempted.
        checkTarget(host, port)
        return try {
            scanner.probe(host, port)
        } catch (e: NoServerException) {
            // Failures other than these three exception types propagate unchanged.
            throw ShareException(ShareError(UiText.of(ShareStrings.noServerAt, "$host:$port")))
        } catch (e: TargetRefusedException) {
            throw ShareException(ShareError(UiText.of(ShareStrings.targetRefused)))
        } catch (e: IOException) {
            throw ShareException(ShareError(UiText.of(ShareStrings.invalidAddress)))
        }
    }

    /** Shares [host]:[port] and opens its tunnel. [name] is the requested address name (signed in only). */
    suspend fun share(
        kind: ShareKind,
        host: String,
        port: Int,
        title: String,
        name: String?,
        purpose: String? = null,
    ): SharedServer {
        checkTarget(host, port)
        val user = signedInUserId()
        // The name is checked only when one is given. NAME needs 3 to 32 characters, so a blank
        // name throws here.
        if (name != null && !NAME.matches(name)) throw ShareException(ShareError(UiText.of(ShareStrings.invalidName)))
        // Without an account, only JAVA shares are allowed; other kinds need a signed-in user.
        if (user == null && kind != ShareKind.JAVA) throw ShareException(ShareError(UiText.of(ShareStrings.bedrockNeedsAccount)))
        // Without an account, at most one unpaused share may exist. Any saved unpaused share
        // blocks a new one, whoever created it.
        if (user == null && file.value.shares.any { !it.paused }) {
            throw ShareException(ShareError(UiText.of(ShareStrings.anonOneAtATime)))
        }
        // The host is stored normalized by TargetPolicy, and each share gets a random UUID as its
        // id.
        val shared = SharedServer(
            id = UUID.randomUUID().toString(),
            kind = kind,
            host = TargetPolicy.normalize(host),
            port = port,
            title = title,
            name = name?.takeIf { it.isNotBlank() },
            userId = user,
            purpose = purpose,
        )
        // Saved before the tunnel opens, so the publish below already lists it.
        file.update { it.copy(shares = it.shares + shared) }
        // Marks the controller started, so a later start does not re-run its resume loop.
        started = true
        open(shared)
        publish()
        return shared
    }

    suspend fun remove(id: String) {
        // The tunnel is closed before the share leaves the file; close tolerates an id with no
        // open tunnel.
        close(id)
        file.update { f -> f.copy(shares = f.shares.filterNot { it.id == id }) }
        // Uses the same "share-<id>" key the tunnel was set up with.
        TunnelRouting.forget(secrets, tunnelKey(id), emptyList())
        publish()
    }

    suspend fun setPaused(id: String, paused: Boolean) {
        // modify returns the updated share, or null when no share has this id; then nothing is
        // opened, closed or published.
        val updated = file.modify { f ->
            val shares = f.shares.map { if (it.id == id) it.copy(paused = paused) else it }
            f.copy(shares = shares) to shares.firstOrNull { it.id == id }
        } ?: return
        // Unpausing goes through open, which does nothing if the tunnel is already open.
        if (paused) close(id) else open(updated)
        publish()
    }

    /**
     * Installs (on) or removes (off) the background service that keeps the shares online after the
     * launcher closes. Needs an account: the agent is registered under it.
     */
    suspend fun setBackground(on: Boolean) {
        // The error goes into the background view before it is thrown, so the UI shows it too.
        if (on && signedInUserId() == null) {
            setBackgroundView { it.copy(error = UiText.of(ShareStrings.backgroundNeedsAccount)) }
            throw ShareException(ShareError(UiText.of(ShareStrings.backgroundNeedsAccount)))
        }
        setBackgroundView { it.copy(busy = true, error = null) }
        try {
            // Installer work runs on the IO dispatcher. Turning it on first ensures the binary and
            // registers or reuses this PC's agent, then installs with that agent's id and key.
            withContext(Dispatchers.IO) {
                if (on) {
                    installer.ensureBinary()
                    val agent = agent()
                    // Falls back to a fixed label when the local host name cannot be read.
                    val name = runCatching { InetAddress.getLocalHost().hostName }.getOrNull() ?: "This computer"
                    installer.install(ServiceHandoff(api = relayBase, agentId = agent.agentId, agentKey = agent.agentKey, name = name))
                } else {
                    installer.remove()
                }
            }
            // The background flag is saved only after install or removal succeeded.
            file.update { it.copy(background = on) }
        } catch (e: ElevationCancelledException) {
            setBackgroundView { it.copy(error = UiText.of(ShareStrings.promptCancelled)) }
            throw e
        } catch (e: IOException) {
            setBackgroundView { it.copy(error = UiText.of(ShareStrings.backgroundFailed, e.message ?: e.javaClass.simpleName)) }
            throw e
        } finally {
            // Always clears busy and re-reads the service status, whether the change succeeded or
            // not.
            setBackgroundView { it.copy(busy = false) }
            refreshBackground()
        }
    }

    /** The relay tunnel behind a share, as far as it is known; null while it has none. */
    fun tunnelOf(shareId: String): RelayTunnel? {
        val share = shareOf(shareId) ?: return null
        // Only an Online state yields a tunnel; any other state, or no open setup, returns null.
        val online = tunnels[shareId]?.let { it.present(it.client.state.value) } as? TunnelState.Online ?: return null
        val addresses = buildList {
            // The port is left off the name address when it is 25565: publicName "abc" gives
            // "abc", but namePort 25566 gives "abc:25566".
            online.publicName?.let { add(RelayAddress("name", if (online.namePort == 25565) it else "$it:${online.namePort}")) }
            // The dedicated address is tcp for JAVA shares and udp for every other kind.
            add(RelayAddress("dedicated", online.portAddress, if (share.kind == ShareKind.JAVA) "tcp" else "udp"))
        }
        return RelayTunnel(
            id = online.tunnelId,
            name = share.name,
            proto = share.kind.proto,
            publicPort = online.publicPort,
            enabled = !share.paused,
            online = true,
            addresses = addresses,
        )
    }

    fun shareOf(id: String): SharedServer? = file.value.shares.firstOrNull { it.id == id }

    private fun checkTarget(host: String, port: Int) {
        // Ports outside 1..65535, including 0 and negatives, are rejected before the host is
        // checked.
        if (port !in 1..65535) throw ShareException(ShareError(UiText.of(ShareStrings.badPort)))
        // EMPTY and INVALID verdicts show invalidAddress; every other refusal reason shows
        // targetRefused.
        when (val verdict = TargetPolicy.check(host)) {
            is TargetPolicy.Result.Allowed -> Unit
            is TargetPolicy.Result.Refused -> throw ShareException(
                ShareError(
                    UiText.of(
                        if (verdict.reason == TargetPolicy.Reason.EMPTY || verdict.reason == TargetPolicy.Reason.INVALID) {
                            ShareStrings.invalidAddress
                        } else ShareStrings.targetRefused,
                    ),
                ),
            )
        }
    }

    /**
     * For example, share id "42" gives "share-42". The same key is used to open the tunnel and to
     * forget it.
     */
    private fun tunnelKey(id: String) = "share-$id"

    /** Starts the share's relay tunnel and follows its state into [state]. */
    private fun open(share: SharedServer) {
        // Keeps repeated opens from starting a second tunnel for one share.
        if (tunnels.containsKey(share.id)) return
        val setup = routing.setup(
            settings = relaySettings,
            scope = scope,
            serverId = tunnelKey(share.id),
            displayName = share.title,
            localPort = share.port,
            requestedName = share.name,
            localHost = share.host,
        )
        tunnels[share.id] = setup
        // The client is started before its watcher is launched.
        setup.client.start()
        watchers[share.id] = scope.launch {
            // Combined with activeConnections so a change in connection count also republishes,
            // even when the tunnel state is unchanged. Only the state value is used.
            combine(setup.client.state, setup.client.activeConnections) { s, _ -> s }.collect { s ->
                // A named (account) tunnel keeps its relay tunnel id with the share.
                if (s is TunnelState.Online && (setup.route as? TunnelRoute.AllavelRelay)?.anonymous == false &&
                    shareOf(share.id)?.tunnelId != s.tunnelId
                ) {
                    // Written only when the stored tunnel id differs, so repeated Online emissions
                    // do not rewrite the file.
                    file.update { f -> f.copy(shares = f.shares.map { if (it.id == share.id) it.copy(tunnelId = s.tunnelId) else it }) }
                }
                publish()
            }
        }
    }

    private fun close(id: String) {
        // The watcher is cancelled and the client stopped; both removals accept an id that is not
        // open.
        watchers.remove(id)?.cancel()
        tunnels.remove(id)?.client?.stop()
    }

    /** Rebuilds the share list of [state] from the saved shares and their tunnels. */
    private fun publish() {
        val views = file.value.shares.map { share ->
            val setup = tunnels[share.id]
            // A share with no open tunnel counts as Stopped.
            val tunnel = setup?.let { it.present(it.client.state.value) } ?: TunnelState.Stopped
            // Order matters: paused wins over any tunnel state, and Retrying with a Disconnected
            // problem is checked before the general Retrying case, which counts as connecting.
            val status = when {
                share.paused -> ShareStatus.PAUSED
                tunnel is TunnelState.Online -> ShareStatus.ONLINE
                tunnel is TunnelState.Connecting -> ShareStatus.CONNECTING
                tunnel is TunnelState.Retrying && tunnel.problem is TunnelProblem.Disconnected -> ShareStatus.SERVER_OFFLINE
                tunnel is TunnelState.Retrying -> ShareStatus.CONNECTING
                tunnel is TunnelState.Failed -> ShareStatus.PROBLEM
                else -> ShareStatus.STOPPED
            }
            // One message at most. A silent server names the share's target, other retries say
            // reconnecting, and a failure shows its raw description. An online tunnel on an
            // anonymous relay route gets the temporary note.
            val message = when {
                status == ShareStatus.SERVER_OFFLINE -> UiText.of(ShareStrings.serverNotAnswering, share.target)
                tunnel is TunnelState.Retrying -> UiText.of(ShareStrings.reconnecting)
                tunnel is TunnelState.Failed -> UiText.Raw(describe(tunnel.problem))
                status == ShareStatus.ONLINE && (setup?.route as? TunnelRoute.AllavelRelay)?.anonymous == true ->
                    UiText.of(ShareStrings.temporaryNote)
                else -> null
            }
            ShareView(
                share = share,
                status = status,
                address = (tunnel as? TunnelState.Online)?.address,
                message = message,
                connections = setup?.client?.activeConnections?.value ?: 0,
            )
        }
        // signedIn is re-read on each publish, so signing in or out shows up after the next
        // change.
        _state.update { it.copy(signedIn = signedInUserId() != null, shares = views) }
    }

    /**
     * Turns a tunnel problem into plain text, e.g. a RelayError with code 403 and message "x"
     * gives "403: x".
     */
    private fun describe(problem: TunnelProblem): String = when (problem) {
        is TunnelProblem.RelayUnreachable -> "${problem.relay}: ${problem.detail}"
        is TunnelProblem.RelayError -> "${problem.code}: ${problem.message}"
        is TunnelProblem.Account -> problem.error.message ?: problem.error.javaClass.simpleName
        is TunnelProblem.PinRejected -> "${problem.relay}: certificate pin rejected"
        is TunnelProblem.Disconnected -> problem.detail
    }

    private fun setBackgroundView(change: (BackgroundView) -> BackgroundView) =
        _state.update { it.copy(background = change(it.background)) }

    /** Reads the plan (signed in) and the background service state into [state]. */
    private suspend fun refreshAccount() {
        val signedIn = signedInUserId() != null
        // Only asked when signed in. A failed request or decode is logged and leaves me null.
        val me = if (!signedIn) null else runCatching {
            launcherJson.decodeFromString(RelayMe.serializer(), account().send("GET", "/api/v1/me"))
        }.onFailure { log.warn("Relay plan not read: {}", it.toString()) }.getOrNull()
        _state.update { it.copy(signedIn = signedIn, me = me) }
        refreshBackground()
    }

    private suspend fun refreshBackground() {
        // When the installer's status cannot be read, a default ServiceInfo is used.
        val info = withContext(Dispatchers.IO) { runCatching { installer.status() }.getOrDefault(ServiceInfo()) }
        val mine = secrets.get(AGENT_KEY)?.let { runCatching { launcherJson.decodeFromString(PcAgent.serializer(), it) }.getOrNull() }
        setBackgroundView {
            // on needs both the saved flag and an installed service. other is true when the
            // installed service carries an agent id that differs from this launcher's stored
            // agent.
            it.copy(
                available = installer.supported,
                on = file.value.background && info.installed,
                installed = info.installed,
                state = info.state,
                other = info.installed && info.agentId != null && info.agentId != mine?.agentId,
            )
        }
    }

    private fun account() = RelayAccountClient(http, relayBase, accessToken)

    /** This PC's agent under the signed-in account, registered with the relay on first use. */
    private suspend fun agent(): PcAgent {
        // A stored agent is reused only if it belongs to the current user. Otherwise a new one is
        // registered, and its stored copy overwrites the old one.
        val user = signedInUserId()
        secrets.get(AGENT_KEY)
            ?.let { runCatching { launcherJson.decodeFromString(PcAgent.serializer(), it) }.getOrNull() }
            ?.takeIf { it.userId == user }
            ?.let { return it }
        val name = runCatching { InetAddress.getLocalHost().hostName }.getOrNull() ?: "This computer"
        // The name sent to the relay is cut to its first 64 characters.
        val body = buildJsonObject { put("name", name.take(64)) }.toString()
        val agent = launcherJson.decodeFromString(PcAgent.serializer(), account().send("POST", "/api/v1/agents", body))
        secrets.put(AGENT_KEY, launcherJson.encodeToString(PcAgent.serializer(), agent))
        return agent
    }

    private companion object {
        /**
         * The secret-store key under which the agent is kept as JSON.
         */
        const val AGENT_KEY = "hosting.relay-agent"
        /** 3-32 lowercase letters, digits or dashes, not starting or ending with a dash (ShareStrings.invalidName). */
        val NAME = Regex("^[a-z0-9](?:[a-z0-9-]{1,30})[a-z0-9]$")
    }
}
