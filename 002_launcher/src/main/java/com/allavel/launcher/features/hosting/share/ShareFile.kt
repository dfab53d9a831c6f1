package com.allavel.launcher.features.hosting.share

import kotlinx.serialization.Serializable

/**
 * Both fields have defaults, so a file missing either key still decodes.
 */
@Serializable
data class ShareFile(
    val shares: List<SharedServer> = emptyList(),
    val background: Boolean = false,
)
