/*
 * Serializable team member with a role and optional user; missing fields fall back to defaults.
 */
package com.allavel.launcher.core.modrinth

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TeamMember(
    val role: String = "",
    val user: User? = null
) {
    /**
     * Reads the avatar from the "avatar_url" key; null when absent.
     */
    @Serializable
    data class User(
        val username: String = "",
        @SerialName("avatar_url") val avatarUrl: String? = null
    )
}
