package com.allavel.launcher.features.hosting.share

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One relay tunnel. Only `id` and `proto` are required; every other field
 * has a default when it is missing from the payload.
 */
@Serializable
data class RelayTunnel(
    val id: String,
    val name: String? = null,
    val proto: String,
    @SerialName("public_port") val publicPort: Int = 0,
    val enabled: Boolean = true,
    @SerialName("paused_reason") val pausedReason: String? = null,
    /** Whether the tunnel is reported as online. */
    val online: Boolean = false,
    /** Number of players currently online, read from `players_online`. */
    @SerialName("players_online") val players: Int = 0,
    val addresses: List<RelayAddress> = emptyList(),
) {
    /**
     * The address to show: the first `premium` address, then the first
     * `name` address, then the first `dedicated` address. Null when none of
     * these kinds is present.
     */
    val primaryAddress: String?
        get() = (addresses.firstOrNull { it.kind == "premium" }
            ?: addresses.firstOrNull { it.kind == "name" }
            ?: addresses.firstOrNull { it.kind == "dedicated" })
            ?.address
}
