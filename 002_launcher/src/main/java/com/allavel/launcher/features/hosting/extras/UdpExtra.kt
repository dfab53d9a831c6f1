package com.allavel.launcher.features.hosting.extras

import kotlinx.serialization.Serializable

/**
 * Extra settings for a UDP share: the local port to forward and the share id.
 */
@Serializable
data class UdpExtra(
    val localPort: Int,
    /** Optional; null when no share id is set. */
    val shareId: String? = null,
)
