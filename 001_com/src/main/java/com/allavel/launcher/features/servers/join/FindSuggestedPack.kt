package com.allavel.launcher.features.servers.join

import com.allavel.launcher.core.AppServices
import com.allavel.launcher.features.hosting.relay.RelayCommunity
import com.allavel.launcher.features.modpacks.share.ShareCodeLink
import com.allavel.launcher.features.servers.protocol.ServerAddress
import com.allavel.launcher.features.servers.protocol.ServerListPing

// Discovers the share-code of the modpack a server advertises. Relay addresses
// go through the community lookup, other hosts through a List Ping. Any failure,
// or a code that isn't a valid share-code, yields null.
internal suspend fun findSuggestedPack(address: ServerAddress, services: AppServices): SuggestedPack.Code? =
    runCatching {
        val code = when {
            // The relay check comes first, so relay addresses are never pinged directly.
            RelayCommunity.isRelayAddress(address.host) ->
                RelayCommunity(services.http, null).lookup(address.host)?.packCode
            else -> ServerListPing.ping(address, 3000).allavelPack
        }
        // The advertised string comes from the remote side, so only values matching the share-code
        // pattern are wrapped. A null from either branch stays null.
        code
            ?.takeIf { ShareCodeLink.CODE.matches(it) }
            ?.let(SuggestedPack::Code)
    }.getOrNull()
