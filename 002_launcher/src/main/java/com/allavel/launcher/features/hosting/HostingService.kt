package com.allavel.launcher.features.hosting

import com.allavel.launcher.auth.allavel.AllavelAuthState
import com.allavel.launcher.core.AppInfo
import com.allavel.launcher.core.AppServices
import com.allavel.launcher.core.settings.BetaFeature
import com.allavel.launcher.core.settings.isEnabled
import com.allavel.launcher.features.cloud.CloudManager
import com.allavel.launcher.features.cloud.panel.PanelApi
import com.allavel.launcher.features.cloud.panel.PanelDevice
import com.allavel.launcher.features.hosting.cloud.CloudApi
import com.allavel.launcher.features.hosting.cloud.CloudTransfers
import com.allavel.launcher.features.hosting.extras.ServerExtras
import com.allavel.launcher.features.hosting.local.LocalExtrasStrings
import com.allavel.launcher.features.hosting.local.LocalServer
import com.allavel.launcher.features.hosting.local.LocalServerManager
import com.allavel.launcher.features.hosting.local.McJarsApi
import com.allavel.launcher.features.hosting.relay.ConnectionInsights
import com.allavel.launcher.features.hosting.relay.GeoIpDatabase
import com.allavel.launcher.features.hosting.relay.RelayCommunity
import com.allavel.launcher.features.hosting.relay.RelayRules
import com.allavel.launcher.features.hosting.share.ShareController
import com.allavel.launcher.features.hosting.tunnel.RelayAccountClient
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import java.net.InetAddress

/**
 * Hosting feature root: wires the cloud panel, local servers, tunnel routing, shares,
 * relay insights and server extras together.
 */
class HostingService(
    private val services: AppServices,
) {
    /** The hosting.json settings store. */
    val settings = HostingSettingsRepository(services.paths.root.resolve("hosting.json"))

    /** MCJars catalogue client used by local servers. */
    val mcjars = McJarsApi(services.http)

    /** Cloud account and panel manager; this computer registers as a panel device named
     * after its host name. */
    val manage: CloudManager = CloudManager(
        http = services.http,
        allavel = services.allavel,
        accountBaseUrl = services.endpoints.cloud,
        scope = services.scope,
        secrets = services.secrets,
        panelBaseUrl = services.endpoints.panel,
        device = {
            val name = runCatching { InetAddress.getLocalHost().hostName }
                .getOrNull()?.takeIf { it.isNotBlank() } ?: "This computer"
            PanelDevice(
                deviceName = name,
                platform = PanelDevice.platformOf(services.platform.os),
                appVersion = AppInfo.version,
            )
        },
    )

    /** The linked panel, or null when none is available. */
    val panel: PanelApi?
        get() = manage.panel

    /** Cloud API client; the panel-backed calls are only present when a panel is linked. */
    val cloud = CloudApi(
        client = manage.client,
        http = services.http,
        panelBaseUrl = services.endpoints.panel,
        tunnelStatus = manage.panel?.let { panel -> { panel.tunnelStatus() } },
        ensureTunnel = manage.panel?.let { panel ->
            { machineId: String, kind: String -> panel.ensureTunnel(machineId, kind) }
        },
        connectHandoff = manage.panel?.let { panel -> { payload ->
            panel.connectHandoff(payload)
        } },
    )

    /** Cloud file transfers, staged under the temp `cloud-transfers` directory. */
    val cloudTransfers by lazy {
        // CloudTransfers is created on first access, so nothing is set up under the temp directory
        // until transfers are used.
        CloudTransfers(manage, services.paths.tmp.resolve("cloud-transfers"))
    }

    /** The live Allavel session's user id, or null when signed out. */
    private val signedInUser: () -> String? = {
        (services.allavel.state.value as? AllavelAuthState.SignedIn)?.user?.userId
    }

    /** Tunnel routing, authenticated with the Allavel account token. */
    val routing = TunnelRouting(
        secrets = services.secrets,
        http = services.http,
        allavel = { forceRefresh -> services.allavel.accessToken(forceRefresh) },
        signedInUserId = signedInUser,
    )
    /** Local servers under `servers/`, with backups under `server-backups/`. */
    val local = LocalServerManager(
        root = services.paths.root.resolve("servers"),
        scope = services.scope,
        platform = services.platform,
        mcjars = mcjars,
        java = services.javaRuntimes,
        downloader = services.downloader,
        secrets = services.secrets,
        settings = settings,
        http = services.http,
        trash = services.trash,
        backupsRoot = services.paths.root.resolve("server-backups"),
        // Beta features are checked against the user's current settings.
        featureEnabled = { name -> services.settings.current.isEnabled(name) },
        // Player name → Mojang profile lookup.
        resolveMojangProfile = { name -> LocalServerManager.mojangProfile(services.http, name) },
        tunnels = routing,
    )

    /** Share tunnels, routed through [routing] like servers. */
    val share: ShareController = ShareController(
        http = services.http,
        secrets = services.secrets,
        hostingDir = services.paths.root,
        scope = services.scope,
        tunnelRouting = routing,
        userId = signedInUser,
        allavel = { forceRefresh -> services.allavel.accessToken(forceRefresh) },
    )

    /** Relay community access against the configured relay API (or the default one); the
     *  account client is only attached while signed in. */
    fun community(): RelayCommunity {
        // A blank relayApi counts as unset and falls back to the default relay API.
        val base = settings.current.relayApi?.takeIf { it.isNotBlank() }
            ?: RelayAccountClient.defaultBaseUrl()
        // The access token is requested per call through the lambda, so a forced refresh can be
        // passed through.
        val account = signedInUser()?.let {
            RelayAccountClient(services.http, base) { forceRefresh ->
                services.allavel.accessToken(forceRefresh)
            }
        }
        // The same base URL is used for the community calls and the account client, so both reach
        // one relay API.
        return RelayCommunity(services.http, account, base)
    }

    /** Server extras (voice, instance links and similar) for local servers and shares. */
    val extras = ServerExtras(
        local = local,
        share = share,
        http = services.http,
        downloader = services.downloader,
        modrinth = services.modrinth,
        installs = services.instances::find,
        dataDir = services.paths.root,
        isAllavelUser = { signedInUser() != null },
        usesAllavelRelay = { routing.usesAllavelRelay(settings.current) },
    )

    // Relay connection insights, stored under `relay-insights/`, with GeoIP lookups.
    val geoIp = GeoIpDatabase(
        services.downloader,
        services.paths.cache.resolve("geoip"),
    )
    /**
     * The country list is read from the current settings each time it is needed, not captured
     * here.
     */
    val insights = ConnectionInsights(
        dir = services.paths.root.resolve("relay-insights"),
        scope = services.scope,
        geoIp = geoIp,
        resolveCountries = { settings.current.insightsCountries },
    )

    /**
     * Kotlin runs this block after the property initializers above it, in declaration order. It
     * uses share, local, routing, extras and insights, so it must stay below them.
     */
    init {
        // Existing shares are resumed at startup only when there are any.
        if (share.hasShares) share.start()
        // React to Allavel account changes, skipping the initial value.
        services.scope.launch {
            // Signed-out states map to "~anon" so that distinctUntilChanged sees one value for
            // them. drop(1) skips the state current at subscription, so only later account changes
            // get through. Any id starting with "~" is treated as signed out and ignored.
            services.allavel.state
                .map { state ->
                    (state as? AllavelAuthState.SignedIn)
                        ?.user?.userId?.takeIf { it.isNotBlank() }
                        ?: "~anon"
                }
                .distinctUntilChanged()
                .drop(1)
                .collect { userId ->
                    if (userId.startsWith("~")) return@collect
                    for (server in local.servers.value) {
                        // Only servers with relayPreserveIps set have their routing config pushed
                        // again after a sign-in or account switch.
                        if (server.relayPreserveIps == null) continue
                        routing.setRoutingConfig(server.id, server.routingConfig())
                    }
                }
        }

        // Relay insights are only recorded while the beta is on.
        local.connectionObserver = { server ->
            if (services.settings.current.isEnabled(BetaFeature.RELAY_INSIGHTS)) {
                // The rules are read through local.get on each call, so edits apply without
                // rebuilding the observer. A server that has been removed gets empty RelayRules.
                insights.observer(server.id) {
                    local.get(server.id)?.relayRules ?: RelayRules()
                }
            } else null
        }
        // Refresh the voice host before a voice-enabled server starts.
        local.beforeStart = { server ->
            if (server.voice != null &&
                services.settings.current.isEnabled(BetaFeature.VOICE_CHAT))
                extras.refreshVoiceHost(server)
        }
        // Texts shown while the server sleeps and while it wakes.
        local.sleepTexts = { server ->
            val language = services.settings.current.language.resolve()
            LocalExtrasStrings.sleepingLine.resolve(language) to
                LocalExtrasStrings.wakingText.resolve(language, server.name)
        }
        // Voice setup for an instance with voice enabled; it runs blocking so it is
        // finished before the game launches.
        services.launcher.beforeGameStart.add { instance, _ ->
            if (services.settings.current.isEnabled(BetaFeature.VOICE_CHAT)
                && extras.instanceVoice(instance.id).on) {
                // runBlocking holds the hook's thread until voice setup finishes. Inside
                // runBlocking, `this` is the coroutine scope, so the service is passed as
                // this@HostingService.
                runBlocking { voiceSetup(this@HostingService, instance) }
            }
            // Null is returned whether or not voice setup ran.
            null
        }
    }

    /** The relay tunnel id of a server routed through the Allavel relay, or null when it
     *  isn't, or when the route is anonymous. */
    fun relayTunnelId(serverId: String): String? {
        // Direct, share or other non-relay routes give null.
        val route = local.runtime(serverId).route.value as? TunnelRoute.AllavelRelay ?: return null
        // Null also comes back while the relay grant hasn't been issued yet.
        return if (route.anonymous) null else route.tokens.grant.value?.tunnelId
    }

    /** Pushes the server's blocked IPs to its relay tunnel; false when it has none. */
    suspend fun syncRelayRules(server: LocalServer): Boolean {
        // When there is no relay tunnel id, nothing is sent and the result is false.
        val tunnelId = relayTunnelId(server.id) ?: return false
        // community() is built on each call, so the current relayApi setting and sign-in state
        // apply.
        community().setBlocked(tunnelId, server.relayRules.blockedIps)
        return true
    }
}
