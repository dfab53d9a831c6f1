package com.allavel.launcher.features.hosting.relay

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Metadata for one advertised pack.
 */
@Serializable
data class AdvertisedPack(
    val title: String? = null,
    @SerialName("pack_code")
    val packCode: String? = null,
    val listed: Boolean = false,
)
