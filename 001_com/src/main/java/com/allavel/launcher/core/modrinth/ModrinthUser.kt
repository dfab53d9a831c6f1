package com.allavel.launcher.core.modrinth

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The account behind a Modrinth token (`/v2/user`). */
@Serializable
data class ModrinthUser(
    val id: String,
    val username: String = "",
    @SerialName("avatar_url") val avatarUrl: String? = null,
)
