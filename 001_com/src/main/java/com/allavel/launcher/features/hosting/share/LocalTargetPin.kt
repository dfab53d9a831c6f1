package com.allavel.launcher.features.hosting.share

import java.io.IOException

/**
 * Launcher-side validation of the local target dialled for a relayed
 * stream. The relay-chosen local_host/local_port are not trusted on
 * their own.
 * Fail-closed: a target that is neither pinned nor a loopback or IP
 * literal allowed by TargetPolicy is refused.
 */
object LocalTargetPin {

    /**
     * Returns the (host, port) to dial, or throws [IOException]. When
     * [pinned] is non-null it is always returned; if the tunnel names a
     * different target, [onMismatch] is called first. Otherwise the
     * tunnel's target is accepted only if TargetPolicy allows the host,
     * the port is in 1..65535, and the host is loopback or an IP literal
     * (never a hostname).
     */
    fun choose(
        t: AgentTunnel,
        pinned: Pair<String, Int>?,
        onMismatch: () -> Unit = {},
    ): Pair<String, Int> {
        if (pinned != null) {
            // Hosts are compared after TargetPolicy.normalize, so forms it maps together count as
            // equal.
            if (TargetPolicy.normalize(pinned.first) !=
                TargetPolicy.normalize(t.localHost) || pinned.second != t.localPort
            ) {
                onMismatch()
            }
            // The pin wins even on a mismatch. onMismatch only reports it and cannot veto.
            return pinned
        }

        val chosen = TargetPolicy.check(t.localHost)
        // Fields of chosen are read only after the Allowed check. A colon, or only digits and
        // dots, marks an IP literal.
        val allowed = (chosen is TargetPolicy.Result.Allowed) &&
                t.localPort in 1..65535 &&
                (chosen.loopback || chosen.host.contains(':') ||
                    chosen.host.all { it.isDigit() || it == '.' })

        if (allowed) return (t.localHost to t.localPort)

        throw IOException(
            "refusing relay-chosen local target ${t.localHost}:${t.localPort} " +
                "(not pinned by the launcher)",
        )
    }
}
