package com.allavel.launcher.features.hosting.share

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * This PC's cloud agent identity: the owning user, the agent id and the agent key.
 */
@Serializable
internal data class PcAgent(
    @SerialName("user_id") val userId: String,
    @SerialName("agent_id") val agentId: String,
    @SerialName("agent_key") val agentKey: String,
)
