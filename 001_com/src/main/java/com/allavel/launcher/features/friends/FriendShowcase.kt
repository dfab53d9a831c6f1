package com.allavel.launcher.features.friends

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The vitrine a user exposes about themselves: which configurations (instances) they
 * administer, plus optional data the player chose to share — servers played and
 * estimated play time. Every collection defaults to empty and every optional field to
 * null, so missing fields decode to those defaults.
 */
@Serializable
data class FriendShowcase(
    val instances: List<ShowcaseInstance> = emptyList(),
    @SerialName("servers_played") val serversPlayed: List<String> = emptyList(),
    @SerialName("playtime_hours") val playtimeHours: Int? = null,
)
