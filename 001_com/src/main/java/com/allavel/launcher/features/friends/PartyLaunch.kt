/*
 * Holds one party launch as a kotlinx-serializable value; fields missing from the input decode to
 * their defaults.
 */
package com.allavel.launcher.features.friends

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The launchedAt field uses the launched_at key.
 */
@Serializable
data class PartyLaunch(
    val seq: Int,
    val game: FriendGame,
    val instance: String? = null,
    val pack: PresencePack? = null,
    val address: String? = null,
    val world: String? = null,
    @SerialName("launched_at") val launchedAt: String = "",
)
