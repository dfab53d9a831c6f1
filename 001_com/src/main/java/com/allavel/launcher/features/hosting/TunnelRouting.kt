package com.allavel.launcher.features.hosting

import com.allavel.launcher.core.storage.SecretStore
import com.allavel.launcher.features.hosting.tunnel.AnonymousDevice
import com.allavel.launcher.features.hosting.tunnel.AnonymousRelayClient
import com.allavel.launcher.features.hosting.tunnel.AllavelRelayTokens
import com.allavel.launcher.features.hosting.tunnel.RelayAccountClient
import com.allavel.launcher.features.hosting.tunnel.RelayGrantSource
import com.allavel.launcher.features.hosting.tunnel.RelayTunnelGrant
import com.allavel.launcher.features.hosting.tunnel.TunnelClient
import com.allavel.launcher.features.hosting.tunnel.TunnelConfig
import com.allavel.launcher.features.hosting.tunnel.TunnelNames
import com.allavel.launcher.features.hosting.tunnel.TunnelTokenStore

import io.ktor.client.HttpClient

import kotlinx.coroutines.CoroutineScope

import org.slf4j.LoggerFactory

/**
 * Decides how a hosted server's tunnel reaches the internet.
 *
 * Two routes, in this order: a custom relay the user set under Hosting wins; otherwise
 * Allavel's Relay carries the traffic.
 *
 * With an account signed in it takes a named reservation; with nobody signed in it gets a
 * temporary address.
 */
class TunnelRouting(
    private val secrets: SecretStore,
    private val http: HttpClient?,
    private val accessToken: suspend (refresh: Boolean) -> String,
    private val signedInUser: () -> String?,
) {
    private val log = LoggerFactory.getLogger(TunnelRouting::class.java)
    /**
     * Lazy, so the device is only created once a signed-out setup needs it.
     */
    private val device by lazy { AnonymousDevice(secrets) }

    /** Reused while the relay base URL stays the same. */
    @Volatile private var anonymousClient: AnonymousRelayClient? = null

    /** Whether the relay that would be used here is Allavel's own, rather than one the user named. */
    fun usesAllavelRelay(settings: HostingSettings): Boolean =
        settings.relay.isBlank() || TunnelNames.isLegacyRelay(settings.relay)

    /** True when the address this server gets would be a temporary one, i.e. nobody is signed in. */
    fun anonymous(): Boolean = signedInUser() == null

    fun setup(
        settings: HostingSettings,
        scope: CoroutineScope,
        serverId: String,
        displayName: String,
        localPort: Int,
        requestedName: String?,
        localHost: String = "127.0.0.1",
        region: String = "auto",
        customTokens: (relay: String) -> TunnelTokenStore =
            { relay -> SecretTunnelTokens(secrets, serverId, relay) },
    ): TunnelSetup {
        val relay = settings.relay.trim()
        // A relay name matching TunnelNames.isLegacyRelay counts as Allavel's own, so it falls
        // through to the Allavel Relay route just as a blank setting does.
        val custom = relay.takeUnless { TunnelNames.isLegacyRelay(it) }.orEmpty()
        if (custom.isNotEmpty()) {
            val config = TunnelConfig(
                relay = custom, localHost = localHost, localPort = localPort,
                name = displayName, tls = settings.relayTls, requestedName = requestedName,
            )
            return TunnelSetup(TunnelClient(config, customTokens(custom), scope), TunnelRoute.Custom(custom))
        }

        // A blank relay API setting falls back to the default base URL.
        val baseUrl = settings.relayApi?.takeIf { it.isNotBlank() } ?: RelayAccountClient.defaultBaseUrl()
        // Read once so the token source, the log line and the route's anonymous flag all agree.
        val user = signedInUser()
        // The missing HTTP client is checked first, so even a signed-in user gets a grant source
        // that fails on every request.
        val tokens = when {
            // Without an HTTP client no grant can be fetched.
            http == null -> AllavelRelayTokens(
                object : RelayGrantSource {
                    override suspend fun request(name: String?): RelayTunnelGrant? = error("No HTTP client for Allavel Relay")
                },
                secrets, serverId, requestedName, user.orEmpty(),
            )
            user != null -> AllavelRelayTokens(
                RelayAccountClient(http, baseUrl, accessToken),
                secrets, serverId, displayName, requestedName, user, region,
            )
            else -> AllavelRelayTokens.anonymous(
                anonymousClient(http, baseUrl), secrets, serverId, displayName, region = region,
            )
        }
        log.info("Tunnel of {} goes through Allavel Relay ({})", serverId, if (user == null) "signed out, temporary address" else "account")
        // The relay is left empty here; the TunnelClient gets its working config from
        // tokens.config(base).
        val base = TunnelConfig("", localHost, localPort, displayName, tls = true)
        return TunnelSetup(
            client = TunnelClient(base, tokens, scope) { tokens.config(base) },
            route = TunnelRoute.AllavelRelay(tokens = tokens, anonymous = user == null),
        )
    }

    private fun anonymousClient(http: HttpClient, baseUrl: String): AnonymousRelayClient {
        // The cached client is reused only when its base URL equals this one trimmed and without
        // trailing slashes; any other URL builds and caches a new client.
        anonymousClient?.takeIf { it.baseUrl == baseUrl.trim().trimEnd('/') }?.let { return it }
        return AnonymousRelayClient(http, baseUrl, device).also { anonymousClient = it }
    }

    companion object {
        /**
         * Removes everything kept for one instance: the credential for each relay the user
         * named, and Allavel's.
         */
        fun forget(secrets: SecretStore, serverId: String, relays: Collection<String>) {
            // Blank relay names are skipped.
            SecretTunnelTokens.forgetAll(secrets, serverId, relays.filter { it.isNotBlank() })
            // Allavel's credential is always removed, even when the relay list is empty.
            AllavelRelayTokens.forget(secrets, serverId)
        }
    }
}
