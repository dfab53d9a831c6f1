package com.allavel.launcher.features.ratings

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A single rating / tip.
 */
@Serializable
data class RatingTip(
    val id: String,
    val author: String = "",
    val stars: Int = 0,
    @SerialName("mc_version") val mcVersion: String? = null,
    val loader: String? = null,
    val tip: String = "",
    @SerialName("reported_installed") val reportedInstalled: Boolean = false,
    @SerialName("updated_at") val updatedAt: String = ""
)
