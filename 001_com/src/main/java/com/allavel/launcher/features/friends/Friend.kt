/*
 * Describes one friend record that kotlinx.serialization reads from or writes to JSON.
 */
package com.allavel.launcher.features.friends

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only user_id has no default value, so it is the one key that decoding requires.
 */
@Serializable
data class Friend(
    @SerialName("user_id") val userId: String,
    val name: String = "",
    @SerialName("avatar_url") val avatarUrl: String? = null,
    val since: String = "",
    val presence: FriendPresence = FriendPresence(),
    @SerialName("mc_uuid") val mcUuid: String? = null,
    val prefs: FriendPrefs = FriendPrefs(),
)
