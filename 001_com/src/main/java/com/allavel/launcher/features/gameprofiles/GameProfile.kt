/*
 * Holds one saved game profile as an immutable serializable record: identity, timestamps, source
 * version, chosen option categories and option values.
 */
package com.allavel.launcher.features.gameprofiles

import kotlinx.serialization.Serializable

/**
 * Properties with defaults are optional when decoding and take those defaults if absent.
 */
@Serializable
data class GameProfile(
    val id: String,
    val name: String,
    val createdAt: Long,
    val updatedAt: Long,
    val sourceMinecraftVersion: String,
    val dataVersion: Int? = null,
    val categories: Set<OptionCategory> = OptionCategory.DEFAULT,
    val options: Map<String, String> = emptyMap(),
    val allavelClientConfig: String? = null
)
