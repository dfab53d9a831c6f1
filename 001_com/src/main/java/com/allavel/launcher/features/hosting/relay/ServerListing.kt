package com.allavel.launcher.features.hosting.relay

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A relay tunnel's entry in the community directory (`/api/v1/tunnels/{id}/listing`): whether it is
 * listed, its title, description and tags, and optionally its language and advertised pack code.
 */
@Serializable
data class ServerListing(
    val listed: Boolean = false,
    val title: String = "",
    val description: String = "",
    val tags: List<String> = emptyList(),
    val language: String? = null,
    @SerialName("pack_code") val packCode: String? = null,
)
