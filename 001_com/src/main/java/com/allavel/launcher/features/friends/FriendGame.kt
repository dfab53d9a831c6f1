/*
 * Serializable pair of version and loader strings, with version stored under mc_version.
 */
package com.allavel.launcher.features.friends

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class FriendGame(
    @SerialName("mc_version") val mcVersion: String,
    val loader: String,
)
