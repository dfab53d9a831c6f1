package com.allavel.launcher.features.hosting

import com.allavel.launcher.features.hosting.tunnel.AllavelRelayTokens

/**
 * Rota do túnel do servidor: pelo relay da Allavel ou por um relay personalizado.
 */
sealed interface TunnelRoute {
    /**
     * plan and region are getters, so each read reflects the current grant. Both are null while no
     * grant is present.
     */
    data class AllavelRelay(val tokens: AllavelRelayTokens, val anonymous: Boolean) : TunnelRoute {
        val plan get() = tokens.grant.value?.let { it.plan }
        val region get() = tokens.grant.value?.let { it.region }
    }
    data class Custom(val relay: String) : TunnelRoute
}
