package com.allavel.launcher.features.hosting.share

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be absent from decoded input; port then becomes 7000 and pins empty.
 */
@Serializable
data class AgentNode(
    val host: String,
    val port: Int = 7000,
    val ipv4: String? = null,
    val pins: List<String> = emptyList(),
)
