/*
 * Maps flag names to RemoteFlag entries; both fields have defaults, so an empty JSON object still
 * decodes.
 */
package com.allavel.launcher.core.settings

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RemoteFlagSet(
    val flags: Map<String, RemoteFlag> = emptyMap(),
    @SerialName("updated_at") val updatedAt: String? = null,
)
