package com.allavel.launcher.features.hosting

import com.allavel.launcher.core.storage.SecretStore
import com.allavel.launcher.features.hosting.tunnel.TunnelTokenStore

/**
 * Persists one tunnel token per `(server, relay)` pair in the secret store, so a token is only
 * ever loaded for the relay it was saved for.
 */
class SecretTunnelTokens(
    private val secrets: SecretStore,
    serverId: String,
    relay: String,
) : TunnelTokenStore {

    /**
     * Relay is lowercased so differently cased spellings of one relay share a token; forgetAll
     * must build the same key.
     */
    private val key = "hosting.tunnel.$serverId.${relay.lowercase()}"

    override fun load(): String? = secrets.get(key)

    override fun save(token: String?) {
        // Null or empty clears the entry rather than storing a blank token.
        if (token.isNullOrEmpty()) secrets.delete(key) else secrets.put(key, token)
    }

    companion object {
        /**
         * Deletes the stored tunnel token for each of the given relays of a server.
         */
        fun forgetAll(secrets: SecretStore, serverId: String, relays: Collection<String>) {
            relays.forEach { relay -> secrets.delete("hosting.tunnel.$serverId.${relay.lowercase()}") }
        }
    }
}
