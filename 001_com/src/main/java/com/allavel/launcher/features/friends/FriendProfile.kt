/*
 * Describes one friend's profile for kotlinx.serialization, mapping snake_case keys onto
 * properties and nesting presence, prefs, mutual-friend and showcase records.
 */
package com.allavel.launcher.features.friends

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only userId has no default, so decoding input without user_id fails; every other absent key
 * falls back to an empty, null or default-built value.
 */
@Serializable
data class FriendProfile(
    @SerialName("user_id") val userId: String,
    val name: String = "",
    @SerialName("avatar_url") val avatarUrl: String? = null,
    val since: String = "",
    val presence: FriendPresence = FriendPresence(),
    @SerialName("mc_uuid") val mcUuid: String? = null,
    val prefs: FriendPrefs = FriendPrefs(),
    val bio: String? = null,
    @SerialName("favorite_servers") val favoriteServers: List<String> = emptyList(),
    @SerialName("mutual_friends") val mutualFriends: List<FriendUser> = emptyList(),
    val showcase: FriendShowcase = FriendShowcase(),
)
