/*
 * Serializable result pairing a status string with a friend user.
 */
package com.allavel.launcher.features.friends

import kotlinx.serialization.Serializable

@Serializable
data class FriendRequestResult(
    val status: String,
    val user: FriendUser
)
