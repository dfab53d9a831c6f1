package com.allavel.launcher.features.servers.join

import com.allavel.launcher.core.AppServices
import com.allavel.launcher.features.hosting.relay.RelayCommunity
import com.allavel.launcher.features.modpacks.share.ShareCodeLink
import com.allavel.launcher.features.servers.protocol.ServerListPing
import com.allavel.launcher.features.sharedinstances.sharedInstances
import com.allavel.launcher.instances.Instance

import kotlinx.coroutines.withTimeoutOrNull

/** Looks for a pack a server advertises. */
object PackAdvertisement {
    /**
     * The pack advertised for [target]: an explicit `packLink` wins, else the pack code the
     * server advertised in its status ping. Null when it advertises none, the lookup times out,
     * or anything goes wrong, this is best-effort.
     */
    suspend fun find(services: AppServices, target: JoinTarget): SuggestedPack? {
        // An explicit link returns straight away, skipping both the timeout and the ping.
        target.packLink?.let { return PackLinks.parse(it) }
        val address = target.address
        // The whole lookup is capped at 5 seconds. Running out of time yields null.
        return withTimeoutOrNull(5_000) {
            // Any exception thrown inside becomes null.
            runCatching {
                // Relay addresses are asked through the relay; other servers are pinged.
                // Only codes shaped like a share code are kept.
                val code = if (RelayCommunity.isRelayAddress(address.host)) {
                    RelayCommunity(services.http, null).lookup(address.host)?.packCode
                } else {
                    // The ping has its own 3-second limit inside the 5-second cap.
                    ServerListPing.ping(address, 3_000).allavelPack
                }
                code?.takeIf { ShareCodeLink.CODE.matches(it) }?.let { SuggestedPack.Code(it) }
            }.getOrNull()
        }
    }

    /** The instance already flagged as linked to [code]. */
    fun linkedInstance(services: AppServices, code: String): Instance? =
        services.sharedInstances.links.value.links
            .firstOrNull { it.code.equals(code, ignoreCase = true) }
            ?.let { services.instances.get(it.instanceId) }
}
