package com.allavel.launcher.features.hosting.tunnel

/**
 * A tunnel-transport failure classified for display.
 */
sealed interface TunnelProblem {
    /** Relay edge not reachable. */
    data class RelayUnreachable(val relay: String, val detail: String) : TunnelProblem

    /** An `error` reply from the relay with its code and message. */
    data class RelayError(val code: String, val message: String) : TunnelProblem

    /** Account-scoped relay failure. */
    data class Account(val error: RelayAccountException) : TunnelProblem

    /** TLS pin check rejected the relay. */
    data class PinRejected(
        val relay: String,
        val got: String?,
        val expected: List<String>,
    ) : TunnelProblem

    /** The tunnel session was lost or could not be established. */
    data class Disconnected(val detail: String) : TunnelProblem
}
