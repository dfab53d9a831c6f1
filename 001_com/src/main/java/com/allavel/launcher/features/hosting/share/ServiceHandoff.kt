/*
 * Serializable record with an api string, agent id and key, and name; snake_case keys map to
 * camelCase properties.
 */
package com.allavel.launcher.features.hosting.share

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ServiceHandoff(
    val api: String,
    @SerialName("agent_id") val agentId: String,
    @SerialName("agent_key") val agentKey: String,
    val name: String,
    @SerialName("installed_by") val installedBy: String = "Example App",
)
