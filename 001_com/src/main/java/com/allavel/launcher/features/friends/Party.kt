/*
 * Holds a serializable party record with its leader, members, invitees, an optional launch and a
 * creation time.
 */
package com.allavel.launcher.features.friends

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * When decoding, absent lists, launch and created_at take empty or null defaults.
 */
@Serializable
data class Party(
    val id: String,
    @SerialName("leader_id") val leaderId: String,
    val members: List<PartyMember> = emptyList(),
    val invited: List<FriendUser> = emptyList(),
    val launch: PartyLaunch? = null,
    @SerialName("created_at") val createdAt: String = "",
)
