package com.allavel.launcher.features.cloudsync

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Per-game profile carried by cloud sync.
 *
 * Holds the selected option categories and the matching game options, each
 * stored as its raw string value.
 */
@Serializable
data class SyncGameProfile(
    /** Profile encoding version. */
    val format: Int = 1,
    val name: String,
    /** Minecraft version of the source install. */
    @SerialName("source_minecraft_version") val sourceMinecraftVersion: String,
    /** Vanilla data version of the source install, or null when unknown. */
    @SerialName("data_version") val dataVersion: Int? = null,
    /** Option categories included in the profile. */
    val categories: List<String> = emptyList(),
    /** Game option keys within the categories above, value as string. */
    val options: Map<String, String> = emptyMap(),

    /** Raw Allavel Client config blob, or null when none is included. */
    @SerialName("allavel_client_config") val allavelClientConfig: String? = null,
)
