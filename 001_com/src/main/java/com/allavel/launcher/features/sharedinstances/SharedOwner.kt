/*
 * Decoded owner data; the JSON key avatar_url fills avatarUrl, and missing fields take their
 * defaults.
 */
package com.allavel.launcher.features.sharedinstances

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SharedOwner(
    val name: String = "",
    @SerialName("avatar_url")
    val avatarUrl: String? = null
)
