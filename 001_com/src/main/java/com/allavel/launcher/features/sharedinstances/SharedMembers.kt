package com.allavel.launcher.features.sharedinstances

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The members of a shared instance, as the server lists them. */
@Serializable
data class SharedMembers(
    val items: List<SharedMember> = emptyList(),
)

/** One member of a shared instance. */
@Serializable
data class SharedMember(
    @SerialName("user_id") val userId: String,
    val name: String = "",
)
