package com.allavel.launcher.features.ratings

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * La propia valoración del usuario.
 */
@Serializable
data class MyRating(
    val id: String,
    val stars: Int,
    @SerialName("mc_version") val mcVersion: String? = null,
    val loader: String? = null,
    val tip: String? = null,
    @SerialName("reported_installed") val reportedInstalled: Boolean = false,
    val hidden: Boolean = false,
    @SerialName("updated_at") val updatedAt: String = "",
)
