package com.allavel.launcher.features.hosting.tunnel

/**
 * Online.address prefers publicName over the port-only address, and both drop an implicit 25565.
 * publicHost "h" with port 25565 gives "h", and with 30000 gives "h:30000". publicName "n" with
 * namePort 25566 gives "n:25566".
 */
sealed interface TunnelState {
    /** No tunnel running. */
    data object Stopped : TunnelState

    /** Agent starting / handshaking. */
    data object Connecting : TunnelState

    /** Live — friends can join at [portAddress] (classic) or [address] (named). */
    data class Online(
        val publicHost: String,
        val publicPort: Int,
        val maxPlayers: Int,
        val tunnelId: String,
        /**
         * Named-domain address, or null when named access isn't available. The
         * port-only address is used otherwise.
         */
        val publicName: String? = null,
        /** Status of the named address. */
        val nameStatus: String? = null,
        /** Port the named address resolves to (25565 = implicit). */
        val namePort: Int = 25565,
    ) : TunnelState {
        /** Connectable port-only address, suppressing the implicit :25565. */
        val portAddress: String
            get() = if (publicPort == 25565) publicHost else "$publicHost:$publicPort"

        /**
         * Connectable address for the UI/copy: the named domain when present, else
         * the port-only address.
         */
        val address: String
            get() = publicName?.let { if (namePort == 25565) it else "$it:$namePort" } ?: portAddress
    }

    /** Recoverable problem — retried automatically. */
    data class Retrying(val problem: TunnelProblem, val retryInMillis: Long) : TunnelState

    /** Gave up (or non-recoverable) — user action needed. */
    data class Failed(val problem: TunnelProblem) : TunnelState
}
