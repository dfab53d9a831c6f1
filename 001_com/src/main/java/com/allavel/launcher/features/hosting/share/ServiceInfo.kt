/*
 * Holds a service's install status as a kotlinx.serialization record.
 */
package com.allavel.launcher.features.hosting.share

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent keys take their defaults, so an empty object decodes as not installed.
 */
@Serializable
data class ServiceInfo(
    val installed: Boolean = false,
    val state: String = "not installed",
    @SerialName("agent_id") val agentId: String? = null,
    val name: String? = null,
    @SerialName("installed_by") val installedBy: String? = null,
    val version: String? = null
)
