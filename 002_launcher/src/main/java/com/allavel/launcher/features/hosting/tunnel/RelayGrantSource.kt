package com.allavel.launcher.features.hosting.tunnel

/**
 * Fetches a tunnel grant from the relay.
 */
interface RelayGrantSource {
    /**
     * Requests a tunnel grant, for [name] when given; null when no grant
     * is returned.
     */
    suspend fun request(name: String?): RelayTunnelGrant?

    /**
     * The account's plan, or null when it is not known. Null by default.
     */
    suspend fun plan(): String? = null
}
