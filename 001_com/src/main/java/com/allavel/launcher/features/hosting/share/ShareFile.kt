package com.allavel.launcher.features.hosting.share

import kotlinx.serialization.Serializable

/**
 * Serializable bundle carrying one or more shared servers.
 */
@Serializable
data class ShareFile(
    val shares: List<SharedServer> = emptyList(),
    val background: Boolean = false,
)
