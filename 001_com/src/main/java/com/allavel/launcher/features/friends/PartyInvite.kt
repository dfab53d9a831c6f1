package com.allavel.launcher.features.friends

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** An invite to someone's party: who sent it and how many are in the party. */
@Serializable
data class PartyInvite(
    @SerialName("party_id") val partyId: String,
    val from: FriendUser,
    @SerialName("member_count") val memberCount: Int = 0,
    @SerialName("created_at") val createdAt: String = "",
)
