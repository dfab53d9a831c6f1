package com.allavel.launcher.features.hosting.tunnel

/**
 * Stores holding a single credential can rely on the no-op forgetRelay.
 */
interface TunnelTokenStore {
    fun load(): String?
    fun save(token: String?)

    /**
     * Clear only the relay tunnel credential. Single-credential stores no-op
     * (default).
     */
    fun forgetRelay() {}
}
