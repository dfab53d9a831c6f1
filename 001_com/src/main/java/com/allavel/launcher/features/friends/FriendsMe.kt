package com.allavel.launcher.features.friends

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * La tarjeta entera del usuario conectado.
 */
@Serializable
data class FriendsMe(
    @SerialName("user_id") val userId: String,
    val name: String = "",
    val code: String,
    val bio: String? = null,
    @SerialName("favorite_servers") val favoriteServers: List<String> = emptyList(),
    /** UUID de Minecraft, o null si no hay ninguno. */
    @SerialName("mc_uuid") val mcUuid: String? = null,
    val privacy: FriendPrivacy = FriendPrivacy(),
    val showcase: FriendShowcase = FriendShowcase(),
)
