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
import java.net.InetAddress
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.map

/**
 * The hosting subsystem: servers on this machine ([local]) and on the gamepanel ([manage]) behind one service.
 */
class HostingService(private val services: AppServices) {
    val settings = HostingSettingsRepository(services.paths.root.resolve("hosting.json"))
    val mcjars = McJarsApi(services.http, services.endpoints.mcjars)

    /** The gamepanel control surface (panel session + devices). */
    val manage = CloudManager(
        http = services.http,
        account = services.allavel,
        baseUrl = services.endpoints.cloud,
        scope = services.scope,
        secrets = services.secrets,
        panelUrl = services.endpoints.panel,
        device = {
            // This machine as the panel lists it among the account's devices.
            val host = runCatching { InetAddress.getLocalHost().hostName }.getOrNull()
            PanelDevice(
                name = host?.takeIf { it.isNotBlank() } ?: "This computer",
                platform = PanelDevice.platformOf(services.platform.os),
                appVersion = AppInfo.version,
            )
        },
    )
    /**
     * Read from manage on each access, unlike the cloud hooks below, which capture manage.panel
     * once at construction and stay null if no panel existed then.
     */
    val panel: PanelApi? get() = manage.panel

    /** The cloud API over the shared [manage] session; the panel hooks are only set when a panel is available. */
    val cloud = CloudApi(
        client = manage.client,
        http = services.http,
        panelUrl = services.endpoints.panel,
        panelServers = manage.panel?.let { panel -> { panel.servers() } },
        panelPower = manage.panel?.let { panel -> { id, signal -> panel.power(id, signal) } },
        panelState = manage.panel?.let { panel -> { id -> panel.state(id) } },
    )

    /** Transfers between local and cloud servers, staged under the tmp directory. */
    val cloudTransfers: CloudTransfers by lazy {
        CloudTransfers(manage, services.paths.tmp.resolve("cloud-transfers"))
    }

    /** The currently signed-in Allavel account id (the relay owner), or null when signed out. */
    private val signedInUser: () -> String? =
        { (services.allavel.state.value as? AllavelAuthState.SignedIn)?.user?.userId }

    // Tunnel routing; access tokens come from the Allavel account.
    val routing = TunnelRouting(
        secrets = services.secrets,
        http = services.http,
        accessToken = { force -> services.allavel.accessToken(force) },
        signedInUser = signedInUser,
    )

    val local = LocalServerManager(
        root = services.paths.root.resolve("servers"),
        scope = services.scope,
        platform = services.platform,
        mcjars = mcjars,
        javaRuntimes = services.javaRuntimes,
        downloader = services.downloader,
        secrets = services.secrets,
        settings = settings,
        http = services.http,
        trash = services.trash,
        backupsRoot = services.paths.root.resolve("server-backups"),
        betaEnabled = { services.settings.current.isEnabled(it) },
        profileLookup = { name -> LocalServerManager.mojangProfile(services.http, name, services.endpoints.mojangApi) },
        routing = routing,
        webhookBase = services.endpoints.discord,
    )

    /** Server sharing sessions. */
    val share = ShareController(
        http = services.http,
        secrets = services.secrets,
        appRoot = services.paths.root,
        scope = services.scope,
        routing = routing,
        signedInUserId = signedInUser,
        accessToken = { force -> services.allavel.accessToken(force) },
        settings = settings,
    )

    // The IP-to-country database, cached under cache/geoip.
    val geoIp = GeoIpDatabase(services.downloader, services.paths.cache.resolve("geoip"))

    // Connection history per server; country lookups follow the hosting setting, read live.
    val insights = ConnectionInsights(
        root = services.paths.root.resolve("relay-insights"),
        scope = services.scope,
        geo = geoIp,
        countriesOn = { settings.current.insightsCountries },
    )

    // Per-server extras (voice chat and more), gated on sign-in and the Allavel relay.
    val extras = ServerExtras(
        local = local,
        share = share,
        http = services.http,
        downloader = services.downloader,
        modrinth = services.modrinth,
        gameDir = services.instances::gameDir,
        dataDir = services.paths.root,
        signedIn = { signedInUser() != null },
        usesAllavelRelay = { routing.usesAllavelRelay(settings.current) },
        geyserApi = services.endpoints.geyser,
    )

    /**
     * This block runs after every property above is initialized, so share, local, insights and
     * extras all exist when the hooks are wired.
     */
    init {
        // Saved shares resume on start.
        if (share.hasShares) share.start()

        // On an account change (the initial value skipped), close the cloud consoles and restart tunnels that
        // ride the Allavel relay.
        services.scope.launch {
            // Only the user id is compared, so state updates that keep the same account do
            // nothing, while signing out (id becomes null) or switching accounts counts as a
            // change.
            services.allavel.state
                .map { (it as? AllavelAuthState.SignedIn)?.user?.userId }
                .distinctUntilChanged()
                .drop(1)
                .collect {
                    // Consoles close on every account change; tunnels restart only if the current
                    // settings route through the Allavel relay at that moment.
                    manage.closeConsoles()
                    if (routing.usesAllavelRelay(settings.current)) local.restartTunnels()
                }
        }
        // Relay insights attach only while the beta is on; rules are read from the current server state.
        local.connectionObserver = { server ->
            if (services.settings.current.isEnabled(BetaFeature.RELAY_INSIGHTS)) {
                // The rules lambda looks the server up again on each call, so later rule edits
                // apply; a server no longer found gets empty RelayRules.
                insights.observer(server.id) { local.get(server.id)?.relayRules ?: RelayRules() }
            } else null
        }
        // Before a voice-enabled local server starts, refresh its voice host.
        local.beforeStart = { server ->
            if (server.voice != null && services.settings.current.isEnabled(BetaFeature.VOICE_CHAT)) {
                // Runs before the server starts, so the refreshed voice host is in place when it
                // comes up.
                extras.refreshVoiceHost(server)
            }
        }
        // The sleeping/waking console lines, resolved in the current language.
        local.sleepTexts = { server ->
            val lang = services.settings.current.language.resolve()
            LocalExtrasStrings.sleepingLine.resolve(lang) to LocalExtrasStrings.wakingText.resolve(lang, server.name)
        }
        // Before each game start, refresh the instance's voice settings when voice chat is on.
        services.launcher.beforeGameStart.add { instance, _ ->
            if (services.settings.current.isEnabled(BetaFeature.VOICE_CHAT) && extras.instanceVoice(instance.id).on) {
                // Best-effort, bounded to three seconds so the launch is not held up.
                runBlocking { withTimeoutOrNull(3_000) { runCatching { extras.refreshInstanceVoice(instance.id) } } }
            }
            null
        }
    }

    /**
     * A new RelayCommunity is built on each call, so changes to the relay API setting or sign-in
     * state take effect on the next call.
     */
    fun community(): RelayCommunity {
        // A blank relayApi setting is treated like an unset one and falls back to the default base
        // URL.
        val base = settings.current.relayApi?.takeIf { it.isNotBlank() } ?: RelayAccountClient.defaultBaseUrl()
        // Signed out, no account client is made and the community is used without one; the force
        // flag passes straight to the Allavel token request.
        val account = signedInUser()?.let { RelayAccountClient(services.http, base) { f -> services.allavel.accessToken(f) } }
        return RelayCommunity(services.http, account, base)
    }

    /** A local server's Allavel relay tunnel id, or `null` when it is not on the relay or is anonymous. */
    fun relayTunnelId(serverId: String): String? {
        // Any route other than the Allavel relay, including one still being set up, yields null.
        val route = local.runtime(serverId).route.value as? TunnelRoute.AllavelRelay ?: return null
        if (route.anonymous) return null
        // Null until the relay has issued a grant, even on an Allavel relay route.
        return route.tokens.grant.value?.tunnelId
    }

    /** Push the server's blocked IPs to its tunnel on the Allavel relay. Returns `false` when the server is
     *  not on an Allavel relay tunnel. */
    suspend fun syncRelayRules(server: LocalServer): Boolean {
        // False means only that no relay tunnel id was found; nothing is sent in that case.
        val tunnelId = relayTunnelId(server.id) ?: return false
        // The blocked list is sent whole; if setBlocked throws, the exception reaches the caller
        // instead of a false result.
        community().setBlocked(tunnelId, server.relayRules.blockedIps)
        return true
    }
}
