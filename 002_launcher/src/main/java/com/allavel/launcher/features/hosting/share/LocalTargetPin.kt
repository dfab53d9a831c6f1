package com.allavel.launcher.features.hosting.share

import java.io.IOException

/**
 * Decides which local target an agent opens: the one the launcher pinned, not the one a relay
 * offer names. Without a pin, only a literal host on a valid port is accepted.
 */
internal object LocalTargetPin {
    /**
     * Returns the target the agent may open. With a pin, the pin is always returned; an offer
     * that names anything else is reported through [onMismatch]. Without a pin, an offered target
     * that is not an allowed literal host on a valid port throws [IOException].
     */
    fun choose(
        t: AgentTunnel,
        pinned: Pair<String, Int>?,
        onMismatch: () -> Unit = {},
    ): Pair<String, Int> {
        if (pinned != null) {
            if (TargetPolicy.normalize(pinned.first) != TargetPolicy.normalize(t.localHost) ||
                pinned.second != t.localPort
            ) onMismatch()
            // The pin wins even on a mismatch; an offer never redirects the agent.
            return pinned
        }
        val verdict = TargetPolicy.check(t.localHost)
        // Without a pin, the port must be 1..65535 and the host loopback, contain ':', or be only
        // digits and dots, so any name with letters is refused.
        val fine = verdict is TargetPolicy.Result.Allowed &&
            t.localPort in 1..65535 &&
            (verdict.loopback || ':' in verdict.host || verdict.host.all { it.isDigit() || it == '.' })
        if (!fine) {
            throw IOException(
                "refusing relay-chosen local target ${t.localHost}:${t.localPort} (not pinned by the launcher)",
            )
        }
        return t.localHost to t.localPort
    }
}
