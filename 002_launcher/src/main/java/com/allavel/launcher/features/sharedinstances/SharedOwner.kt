package com.allavel.launcher.features.sharedinstances

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A missing name decodes to an empty string and a missing avatar_url to null.
 */
@Serializable
data class SharedOwner(
    val name: String = "",
    @SerialName("avatar_url") val avatarUrl: String? = null,
)
