package com.allavel.launcher.features.hosting.share

/** A tunnel of the agent (`home_node` + the local target). */
@kotlinx.serialization.Serializable
data class AgentTunnel(
    val id: String,
    val proto: String,
    @kotlinx.serialization.SerialName("local_host") val localHost: String,
    @kotlinx.serialization.SerialName("local_port") val localPort: Int,
    @kotlinx.serialization.SerialName("home_node") val homeNode: String,
    val status: String = "active",
    @kotlinx.serialization.SerialName("paused_reason") val pausedReason: String? = null,
) {
    // Active only when not paused and bound to a home node.
    val active: Boolean get() = status == "active" && pausedReason == null && homeNode.isNotEmpty()
}
