package com.allavel.launcher.features.hosting.share

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One server shared with this viewer.
 *
 * @param tunnelId id of the tunnel behind this share, if any.
 * @param userId the user id sent with the share, if any.
 * @param paused the share is currently paused.
 */
@Serializable
data class SharedServer(
    val id: String,
    val kind: ShareKind,
    val host: String,
    val port: Int,
    val title: String,
    val name: String? = null,
    @SerialName("tunnel_id") val tunnelId: String? = null,
    @SerialName("user_id") val userId: String? = null,
    val paused: Boolean = false,
    val purpose: String? = null,
) {
    /** True when the share has no tunnel id. */
    val anonymous: Boolean get() = tunnelId == null

    /** The `host:port` string a TCP connect dials, bracketing an IPv6 literal. */
    val target: String
        get() = if (':' in host) "[$host]:$port" else "$host:$port"
}
