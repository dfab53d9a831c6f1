package com.allavel.launcher.features.friends

import kotlinx.serialization.Serializable

/**
 * Préférences locales du joueur vis-à-vis d'un ami.
 *
 * @param nickname pseudo personnalisé, null si aucun.
 * @param favorite ami marqué comme favori.
 * @param muted ami mis en sourdine.
 */
@Serializable
data class FriendPrefs(
    val nickname: String? = null,
    val favorite: Boolean = false,
    val muted: Boolean = false,
)
