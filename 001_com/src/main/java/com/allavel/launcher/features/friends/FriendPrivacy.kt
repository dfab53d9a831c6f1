package com.allavel.launcher.features.friends

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * "Mis réglages" — ce que MES amis voient de moi.
 */
@Serializable
data class FriendPrivacy(
    @SerialName("show_game") val showGame: Boolean = true,
    @SerialName("show_server") val showServer: Boolean = true,
    @SerialName("show_activity") val showActivity: Boolean = true,
    val invisible: Boolean = false,
    @SerialName("show_bio") val showBio: Boolean = true,
    @SerialName("show_instances") val showInstances: Boolean = false,
    @SerialName("show_servers_played") val showServersPlayed: Boolean = false,
    @SerialName("show_playtime") val showPlaytime: Boolean = false,
)
