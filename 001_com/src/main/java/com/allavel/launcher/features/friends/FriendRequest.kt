/*
 * Serializable friend request holding a user and a creation time read from the created_at key,
 * defaulting when that key is missing.
 */
package com.allavel.launcher.features.friends

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class FriendRequest(
    val user: FriendUser,
    @SerialName("created_at") val createdAt: String = ""
)
