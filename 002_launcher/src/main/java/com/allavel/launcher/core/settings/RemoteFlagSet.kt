package com.allavel.launcher.core.settings

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A missing flags key decodes to an empty map; updated_at is optional.
 */
@Serializable
data class RemoteFlagSet(
    val flags: Map<String, RemoteFlag> = emptyMap(),
    @SerialName("updated_at") val updatedAt: String? = null,
)
