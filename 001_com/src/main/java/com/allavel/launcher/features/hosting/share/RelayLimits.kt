/*
 * Serializable limits object whose snake_case JSON keys map onto camelCase properties.
 */
package com.allavel.launcher.features.hosting.share

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent fields decode as zero or an empty list.
 */
@Serializable
data class RelayLimits(
    @SerialName("max_tunnels") val maxTunnels: Int = 0,
    @SerialName("max_agents") val maxAgents: Int = 0,
    val protocols: List<String> = emptyList(),
)
