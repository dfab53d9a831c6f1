/*
 * Serializable node entry: only host is required; port defaults to 7000, the others to empty.
 */
package com.allavel.launcher.features.hosting.share

import kotlinx.serialization.Serializable

@Serializable
data class AgentNode(
    val host: String,
    val port: Int = 7000,
    val ipv4: String? = null,
    val pins: List<String> = emptyList(),
)
