package com.allavel.launcher.features.hosting.share

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The user's registered PC agent, identified by `agent_id` and authenticated
 * with `agent_key`.
 */
@Serializable
data class PcAgent(
    @SerialName("user_id") val userId: String,
    @SerialName("agent_id") val agentId: String,
    @SerialName("agent_key") val agentKey: String,
)
