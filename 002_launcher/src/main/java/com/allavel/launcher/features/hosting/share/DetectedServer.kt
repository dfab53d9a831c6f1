package com.allavel.launcher.features.hosting.share

/**
 * A Minecraft server that answered a status probe, with what it reported.
 */
data class DetectedServer(
    val kind: ShareKind,
    val host: String,
    val port: Int,
    val motd: String,
    val version: String,
    val players: Int,
    val maxPlayers: Int,
    /** Round trip of the successful probe. */
    val latencyMillis: Long = 0,
) {
    /** `host:port`, with an IPv6 host wrapped in brackets. */
    val address: String get() = if (':' in host) "[$host]:$port" else "$host:$port"
}
