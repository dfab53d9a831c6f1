package com.allavel.launcher.features.hosting.share

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Agent configuration: the agent tunnel descriptors, the relay nodes keyed
 * by string, and how often the configuration should be refreshed, in seconds.
 */
@Serializable
data class AgentConfig(
    val tunnels: List<AgentTunnel> = emptyList(),
    val nodes: Map<String, AgentNode> = emptyMap(),
    @SerialName("refresh_seconds") val refreshSeconds: Int = 30,
)
