package com.allavel.launcher.features.friends

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** An invite to a friend's world: the address to join, the world name and the host's game. */
@Serializable
data class FriendInvite(
    val id: String,
    val from: FriendUser,
    val address: String,
    val world: String? = null,
    val game: FriendGame,
    val mods: List<FriendInviteMod> = emptyList(),
    @SerialName("created_at") val createdAt: String = "",
)
