package com.allavel.launcher.features.cloud

import com.allavel.launcher.auth.allavel.AllavelAccount
import com.allavel.launcher.auth.allavel.AllavelAuthState
import com.allavel.launcher.core.storage.SecretStore
import com.allavel.launcher.features.cloud.api.AccountApi
import com.allavel.launcher.features.cloud.api.AddonsApi
import com.allavel.launcher.features.cloud.api.BackupsApi
import com.allavel.launcher.features.cloud.api.BillingApi
import com.allavel.launcher.features.cloud.api.CloudClient
import com.allavel.launcher.features.cloud.api.CloudTokens
import com.allavel.launcher.features.cloud.api.DatabasesApi
import com.allavel.launcher.features.cloud.api.EnzicaApi
import com.allavel.launcher.features.cloud.api.FilesApi
import com.allavel.launcher.features.cloud.api.LifecycleApi
import com.allavel.launcher.features.cloud.api.MembersApi
import com.allavel.launcher.features.cloud.api.NetworkApi
import com.allavel.launcher.features.cloud.api.SchedulesApi
import com.allavel.launcher.features.cloud.api.ServerRef
import com.allavel.launcher.features.cloud.api.ServersApi
import com.allavel.launcher.features.cloud.api.StartupApi
import com.allavel.launcher.features.cloud.api.SupportApi
import com.allavel.launcher.features.cloud.api.WorldsApi
import com.allavel.launcher.features.cloud.console.ConsoleSession
import com.allavel.launcher.features.cloud.console.ConsoleStatus
import com.allavel.launcher.features.cloud.console.ConsoleTransport
import com.allavel.launcher.features.cloud.console.KtorConsoleTransport
import com.allavel.launcher.features.cloud.console.LiveStats
import com.allavel.launcher.features.cloud.panel.PanelApi
import com.allavel.launcher.features.cloud.panel.PanelAuth
import com.allavel.launcher.features.cloud.panel.PanelBackupsBackend
import com.allavel.launcher.features.cloud.panel.PanelDatabasesBackend
import com.allavel.launcher.features.cloud.panel.PanelDevice
import com.allavel.launcher.features.cloud.panel.PanelFilesBackend
import com.allavel.launcher.features.cloud.panel.PanelNetworkBackend
import com.allavel.launcher.features.cloud.panel.PanelSchedulesBackend
import com.allavel.launcher.features.cloud.panel.PanelServerControl
import com.allavel.launcher.features.cloud.panel.PanelStartupBackend

import io.ktor.client.HttpClient

import java.net.URI
import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Wires Allavel Cloud for one account: the HTTP [client], one API group per
 * resource, and per-server console sessions. Console sessions are cached per
 * `apiId` so leaving and returning to the Console tab doesn't drop the
 * WebSocket.
 */
class CloudManager(
    http: HttpClient,
    account: AllavelAccount?,
    /** The Cloud base URL; console sockets derive their origin from this. */
    val baseUrl: String,
    /** Scope for console sessions and linger timers. */
    private val scope: CoroutineScope,
    tokens: CloudTokens = CloudTokens.of(requireNotNull(account)),
    transport: ConsoleTransport? = null,
    /** How long a console with no viewers stays connected before it's closed —
     *  rewatching inside this window reuses the same session instead of
     *  opening a fresh one. */
    private val consoleGraceMs: Long = CONSOLE_GRACE_MS,
    /** Key store for the panel auth; without it no panel client is built. */
    secrets: SecretStore? = null,
    /** Base URL of the panel. */
    panelUrl: String = "https://panel.cloud-host.example",
    /** Device identity passed to the panel auth. */
    device: () -> PanelDevice = {
        PanelDevice(
            name = "This computer",
            platform = "linux",
            appVersion = "dev",
        )
    },
    /** Pre-wired panel client used instead of building one. */
    panelOverride: PanelApi? = null,
) : AutoCloseable {

    // Without an account, the tokens default throws IllegalArgumentException during construction
    // unless tokens are passed.
    val client: CloudClient = CloudClient(http, tokens, baseUrl)

    /** Panel client, wired to the Cloud account session. Null without an
     *  account or a key store (unless [panelOverride] is given) — panel-managed
     *  servers then can't be opened. */
    val panel: PanelApi? = panelOverride ?: if (account != null && secrets != null) {
        val panelAuth = PanelAuth(
            http,
            panelUrl.trimEnd('/'),
            secrets,
            clerkToken = { refresh -> account.accessToken(refresh) },
            signedInUser = {
                (account.state.value as? AllavelAuthState.SignedIn)?.user?.userId
            },
            device = device,
        )
        PanelApi(
            CloudClient(http, panelAuth, panelUrl.trimEnd('/')),
            panelAuth,
            http,
        ).also { panel ->
            // sign-out logs the panel auth out; sign-in prepares it.
            account.beforeSignOut += { panelAuth.logout() }
            // Runs after every sign-in; a failing me() call doesn't fail the sign-in hook.
            account.afterSignIn += {
                panelAuth.prepare()
                // With a key present, query the panel account; failures are ignored.
                if (panelAuth.hasKey) runCatching { panel.me() }
            }
        }
    } else null

    val servers: ServersApi = ServersApi(client)
    val files: FilesApi = FilesApi(client)
    val backups: BackupsApi = BackupsApi(client)
    val databases: DatabasesApi = DatabasesApi(client)
    val network: NetworkApi = NetworkApi(client)
    val startup: StartupApi = StartupApi(client)
    val lifecycle: LifecycleApi = LifecycleApi(client)
    val members: MembersApi = MembersApi(client)
    val schedules: SchedulesApi = SchedulesApi(client)
    val worlds: WorldsApi = WorldsApi(client)
    val addons: AddonsApi = AddonsApi(client)
    val billing: BillingApi = BillingApi(client)
    val support: SupportApi = SupportApi(client)
    val enzica: EnzicaApi = EnzicaApi(client)
    val account: AccountApi = AccountApi(client)

    /** Panel control surface; null without the panel. */
    val panelControl: PanelServerControl? = panel?.let { PanelServerControl(it) }

    /** Console transport against the origin of [baseUrl]. Lazy, so an
     *  injected transport never creates a Ktor one. */
    private val ownTransport = lazy {
        KtorConsoleTransport(originOf(baseUrl))
    }
    // Delegating wrapper: the Ktor transport is built only on the first connect.
    private val consoleTransport: ConsoleTransport =
        transport ?: object : ConsoleTransport {
            override suspend fun open(url: String) =
                ownTransport.value.open(url)
        }

    /** Panel-origin console transport for panel-managed servers. */
    private val panelTransport = lazy {
        // With no panel control the origin is null.
        KtorConsoleTransport(panelControl?.consoleOrigin)
    }
    private val panelConsoleTransport: ConsoleTransport =
        transport ?: object : ConsoleTransport {
            override suspend fun open(url: String) =
                panelTransport.value.open(url)
        }

    /** Resolve the backend set for one server. Panel-managed servers
     *  (no Cloud numeric id) bind to the panel API. */
    fun backendsFor(ref: ServerRef): ServerBackends = backendsFor(ref.numericId == null)

    /** Panel-vs-cloud resolution straight off the flag — for call sites that
     *  address by apiId and don't hold the ServerRef. */
    fun backendsFor(panelOnly: Boolean): ServerBackends = if (panelOnly) {
        // Asking for panel backends on an account without a panel client fails here rather than
        // later.
        val control = panelControl ?: throw IllegalArgumentException(
            "No panel client for this account",
        )
        val p = panel ?: throw IllegalArgumentException("Required value was null.")
        // Unlike the Cloud set, the panel set has no members backend.
        ServerBackends(
            control = control, panelOnly = true,
            files = PanelFilesBackend(p), backups = PanelBackupsBackend(p),
            databases = PanelDatabasesBackend(p), network = PanelNetworkBackend(p),
            startup = PanelStartupBackend(p), schedules = PanelSchedulesBackend(p),
        )
    } else ServerBackends(
        control = servers, panelOnly = false,
        files = files, backups = backups, databases = databases,
        network = network, startup = startup, schedules = schedules,
        members = members,
    )

    /** apiId -> console session, retained while a server is viewed. */
    private val consoles = ConcurrentHashMap<String, ConsoleSession>()
    /** apiId -> viewer count. */
    private val viewers = HashMap<String, Int>()
    /** apiId -> pending delayed stop. */
    private val stops = HashMap<String, Job>()

    /** The console for [apiId], created once and reused. Every acquire
     *  must be paired with [releaseConsole]. */
    internal fun acquireConsole(apiId: String, backends: ServerBackends? = null): ConsoleSession =
        synchronized(consoles) {
            // The key's presence, not just its count, is what a pending stop timer re-checks
            // before stopping.
            viewers[apiId] = (viewers[apiId] ?: 0) + 1
            // A returning viewer cancels the pending stop so the open WebSocket is kept.
            stops.remove(apiId)?.cancel()
            // Backends only matter when the session is first created; later acquires reuse the
            // cached session whatever they pass. start() runs on every acquire, including for a
            // session that is already live.
            consoles.getOrPut(apiId) {
                // Null backends mean a Cloud-managed server with the Cloud transport.
                if (backends?.panelOnly == true) {
                    ConsoleSession(backends.control, apiId, scope, panelConsoleTransport)
                } else {
                    ConsoleSession(servers, apiId, scope, consoleTransport)
                }
            }.also { it.start() }
        }

    /** Release one viewer. When the last viewer leaves, the session isn't
     *  stopped immediately but after [consoleGraceMs]: rewatching inside that
     *  window reuses the open session. */
    fun releaseConsole(apiId: String) = synchronized(consoles) {
        // A release with no recorded viewer counts as the last one (missing -> 0), so it still
        // schedules a stop. A count of 2 drops to 1 and keeps the session; a count of 1 drops to
        // 0.
        val n = ((viewers[apiId] ?: 1) - 1).coerceAtLeast(0)
        if (n > 0) {
            viewers[apiId] = n
            return@synchronized
        }
        viewers.remove(apiId)
        // No cached session (e.g. after closeConsoles) means there is nothing to stop.
        val session = consoles[apiId] ?: return@synchronized
        // Only one pending stop per apiId; an older timer is cancelled before the new one replaces
        // it.
        stops.remove(apiId)?.cancel()
        stops[apiId] = scope.launch {
            // The default grace is 60_000 ms, one minute.
            delay(consoleGraceMs)
            // Re-check under the lock: a reopen may have raced the timer.
            synchronized(consoles) {
                // A viewer that acquired during the delay has put the key back, so this timer
                // leaves the session running.
                if (viewers.containsKey(apiId)) return@launch
                stops.remove(apiId)
            }
            // The lock isn't held across stop(), so a viewer can arrive meanwhile; the check below
            // covers that gap.
            session.stop()
            // A viewer that arrived between the re-check and stop() reuses the
            // session — restart it rather than leaving them watching a dead one.
            if (synchronized(consoles) { viewers.containsKey(apiId) }) session.start()
        }
    }

    /** Live stats for [apiId] if its console is live, else null. */
    fun liveStats(apiId: String): LiveStats? =
        consoles[apiId]?.takeIf {
            // A cached but not yet Live (or stopped) session yields null rather than stale stats.
            it.status.value == ConsoleStatus.Live
        }?.stats?.value

    /** Close all cached console sessions. */
    fun closeConsoles() {
        // Cancel pending linger timers too.
        val all: List<ConsoleSession> = synchronized(consoles) {
            // Clearing happens under the lock so a racing timer or acquire sees a consistent empty
            // state.
            stops.values.forEach { it.cancel() }
            stops.clear()
            viewers.clear()
            consoles.values.toList().also { consoles.clear() }
        }
        // Sessions stop on the scope after this returns; one failing stop() doesn't prevent the
        // rest.
        scope.launch { for (s in all) runCatching { s.stop() } }
    }

    override fun close() {
        closeConsoles()
        // isInitialized() avoids building a Ktor transport just to close it.
        if (ownTransport.isInitialized()) ownTransport.value.close()
        if (panelTransport.isInitialized()) panelTransport.value.close()
    }

    companion object {
        /** Default linger before a viewer-less console closes. */
        const val CONSOLE_GRACE_MS = 60_000L

        /** Scheme + host (+ port) of a URL, or `null` if it has none or
         *  can't be parsed. */
        fun originOf(url: String): String? = runCatching {
            val u = URI(url)
            if (u.scheme != null && u.host != null) {
                val port = if (u.port > 0) ":${u.port}" else ""
                "${u.scheme}://${u.host}$port"
            } else null
        }.getOrNull()
    }
}
