package com.allavel.launcher.features.cloud.panel

import kotlinx.serialization.Serializable

/**
 * Because tokenId defaults to null, decoding succeeds when it is absent.
 */
@Serializable
data class PanelKey(
    val userId: String,
    val token: String,
    val tokenId: String? = null,
)
