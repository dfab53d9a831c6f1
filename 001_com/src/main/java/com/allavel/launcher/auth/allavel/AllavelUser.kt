package com.allavel.launcher.auth.allavel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The signed-in Allavel user, as `/v1/me` returns it. Name and e-mail may be absent. */
@Serializable
data class AllavelUser(
    @SerialName("user_id") val userId: String,
    val name: String? = null,
    val email: String? = null,
)
