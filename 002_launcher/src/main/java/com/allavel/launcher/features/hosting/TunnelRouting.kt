package com.allavel.launcher.features.hosting

import com.allavel.launcher.core.storage.SecretStore
import com.allavel.launcher.features.hosting.tunnel.AnonymousDevice
import com.allavel.launcher.features.hosting.tunnel.AnonymousRelayClient
import com.allavel.launcher.features.hosting.tunnel.AllavelRelayTokens
import com.allavel.launcher.features.hosting.tunnel.RelayAccountClient
import com.allavel.launcher.features.hosting.tunnel.RelayAccountException
import com.allavel.launcher.features.hosting.tunnel.RelayGrantSource
import com.allavel.launcher.features.hosting.tunnel.TunnelClient
import com.allavel.launcher.features.hosting.tunnel.TunnelConfig
import com.allavel.launcher.features.hosting.tunnel.TunnelNames
import com.allavel.launcher.features.hosting.tunnel.TunnelTokenStore
import io.ktor.client.HttpClient
import kotlinx.coroutines.CoroutineScope
import org.slf4j.LoggerFactory

class TunnelRouting(
    private val secrets: SecretStore,
    private val http: HttpClient?,
    private val accessToken: suspend (forceRefresh: Boolean) -> String?,
    private val signedInUser: () -> String?,
) {
    private val log = LoggerFactory.getLogger(TunnelRouting::class.java)
    /**
     * Built only when an anonymous client is first created, so signed-in and custom-relay setups
     * never touch it.
     */
    private val device by lazy { AnonymousDevice(secrets) }

    /**
     * Written by setup without a lock; volatile makes the latest cached client visible across
     * threads, and two racing setups just keep the last one.
     */
    @Volatile
    private var anonymousClient: AnonymousRelayClient? = null

    /**
     * Must agree with setup: a blank or legacy relay setting routes through Allavel Relay.
     */
    fun usesAllavelRelay(settings: HostingSettings): Boolean {
        val relay = settings.relay
        return relay.isBlank() || TunnelNames.isLegacyRelay(relay)
    }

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
        // Legacy relay names count as unset, so they fall through to Allavel Relay instead of
        // being dialed directly.
        val customRelay = settings.relay.trim().takeUnless(TunnelNames::isLegacyRelay).orEmpty()
        if (customRelay.isNotEmpty()) {
            val config = TunnelConfig(customRelay, localHost, localPort, displayName, settings.relayTls, requestedName)
            return TunnelSetup(
                client = TunnelClient(config, customTokens(customRelay), scope),
                route = TunnelRoute.Custom(customRelay),
            )
        }

        // A null or blank relayApi setting falls back to the default account API.
        val base = (settings.relayApi?.takeIf(String::isNotBlank) ?: RelayAccountClient.defaultBaseUrl())
        val user = signedInUser()
        // The local copy lets the compiler smart-cast the nullable property to non-null in the
        // later branches.
        val http = http
        val grants =
            when {
                // Without an HTTP client every grant request fails as unreachable.
                http == null ->
                    AllavelRelayTokens(
                        RelayGrantSource {
                            throw RelayAccountException(
                                RelayAccountException.Kind.UNREACHABLE,
                                0,
                                "offline",
                                "No HTTP client",
                            )
                        },
                        secrets,
                        serverId,
                        null,
                        "anonymous",
                        false,
                    )

                // Only signed-in setups pass requestedName; anonymous grants get no chosen
                // subdomain.
                user != null ->
                    AllavelRelayTokens(
                        granter = RelayAccountClient(http, base, accessToken),
                        secrets = secrets,
                        serverId = serverId,
                        displayName = displayName,
                        subdomain = requestedName,
                        user = user,
                        region = region,
                    )

                else ->
                    AllavelRelayTokens.anonymous(
                        granter = anonymousClient(http, base),
                        secrets = secrets,
                        serverId = serverId,
                        displayName = displayName,
                        region = region,
                    )
            }

        log.info(
            "Tunnel of {} goes through Allavel Relay ({})",
            serverId,
            if (user != null) "account" else "signed out, temporary address",
        )
        // The relay address is left empty; the client reads its live config through grants.config,
        // which builds it from this base on each call.
        val config =
            TunnelConfig(
                localHost = localHost,
                localPort = localPort,
                relay = "",
                displayName = displayName,
                relayTls = true,
            )
        return TunnelSetup(
            client = TunnelClient(config, grants, scope, liveConfig = { grants.config(config) }),
            route = TunnelRoute.AllavelRelay(grants, anonymous = user == null),
        )
    }

    // Reuses the cached anonymous client as long as it points at the same relay API.
    private fun anonymousClient(
        http: HttpClient,
        base: String,
    ): AnonymousRelayClient =
        anonymousClient?.takeIf { it.baseUrl == base.trim().trimEnd('/') }
            ?: AnonymousRelayClient(http, base, device).also { anonymousClient = it }

    companion object {
        fun forget(
            secrets: SecretStore,
            serverId: String,
            relays: Collection<String>,
        ) {
            // Blank entries are dropped because setup only stores custom tokens under a non-blank
            // relay.
            SecretTunnelTokens.forgetAll(secrets, serverId, relays.filter { it.isNotBlank() })
            AllavelRelayTokens.forget(secrets, serverId)
        }
    }
}
