/*
 * Serializable record of game profiles, format version and optional autoApplyProfileId; missing
 * fields fall back to their defaults.
 */
package com.allavel.launcher.features.gameprofiles

import kotlinx.serialization.Serializable

@Serializable
data class GameProfilesFile(
    val version: Int = 1,
    val profiles: List<GameProfile> = emptyList(),
    val autoApplyProfileId: String? = null,
)
