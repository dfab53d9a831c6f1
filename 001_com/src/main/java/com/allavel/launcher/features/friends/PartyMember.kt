package com.allavel.launcher.features.friends

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** One member of a party. */
@Serializable
data class PartyMember(
    @SerialName("user_id") val userId: String,
    val name: String = "",
    @SerialName("joined_at") val joinedAt: String = "",
)
