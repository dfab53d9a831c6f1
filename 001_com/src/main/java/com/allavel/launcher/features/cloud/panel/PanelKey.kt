package com.allavel.launcher.features.cloud.panel

import kotlinx.serialization.Serializable

/**
 * Panel API credentials: the owning [userId], the API [token] and its optional [tokenId].
 */
@Serializable
data class PanelKey(
    val userId: String,
    val token: String,
    val tokenId: String? = null,
)
