/*
 * Models one friend for kotlinx serialization, mapping the user_id and avatar_url keys to
 * properties.
 */
package com.allavel.launcher.features.friends

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A missing name decodes as empty and a missing avatar_url as null.
 */
@Serializable
data class FriendUser(
    @SerialName("user_id")
    val userId: String,
    val name: String = "",
    @SerialName("avatar_url")
    val avatarUrl: String? = null
)
