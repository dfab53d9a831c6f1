package com.allavel.launcher.features.friends

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Coordinates a friend shared on a server. */
@Serializable
data class FriendWaypoint(
    val id: String,
    val from: FriendUser,
    val server: String,
    val name: String,
    val x: Int,
    val y: Int,
    val z: Int,
    val dimension: String,
    val color: Int,
    @SerialName("created_at") val createdAt: String = "",
)
