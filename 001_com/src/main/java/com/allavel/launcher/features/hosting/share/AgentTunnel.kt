/*
 * Serializable relay tunnel record; snake_case JSON keys map to camelCase fields, and status and
 * pause reason take defaults when absent.
 */
package com.allavel.launcher.features.hosting.share

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AgentTunnel(
    val id: String,
    val proto: String,
    @SerialName("local_host") val localHost: String,
    @SerialName("local_port") val localPort: Int,
    @SerialName("home_node") val homeNode: String,
    val status: String = "active",
    @SerialName("paused_reason") val pausedReason: String? = null,
) {
    /**
     * Needs status exactly "active", no pause reason and a non-empty homeNode.
     */
    val active get() = status == "active" && pausedReason == null && homeNode.isNotEmpty()
}
