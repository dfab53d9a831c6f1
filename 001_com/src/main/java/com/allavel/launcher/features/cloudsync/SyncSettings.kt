/*
 * Holds launcher preferences as one serializable record, covering theme, memory, downloads, window
 * size, Discord presence and update checks. Every field except format, theme and language is
 * written under a snake_case key set by SerialName.
 */
package com.allavel.launcher.features.cloudsync

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding fails when any field without a default is missing from the input. Omitted fields take
 * their defaults: format becomes 1, beta features an empty list, and accent color and game width
 * and height null.
 */
@Serializable
data class SyncSettings(
    val format: Int = 1,
    val theme: String,
    val language: String,
    @SerialName("accent_color") val accentColor: String? = null,
    @SerialName("beta_features") val betaFeatures: List<String> = emptyList(),
    @SerialName("default_min_memory_mb") val defaultMinMemoryMb: Int,
    @SerialName("default_max_memory_mb") val defaultMaxMemoryMb: Int,
    @SerialName("show_snapshots") val showSnapshots: Boolean,
    @SerialName("concurrent_downloads") val concurrentDownloads: Int,
    @SerialName("default_fullscreen") val defaultFullscreen: Boolean,
    @SerialName("default_game_width") val defaultGameWidth: Int? = null,
    @SerialName("default_game_height") val defaultGameHeight: Int? = null,
    @SerialName("discord_presence") val discordPresence: Boolean,
    @SerialName("discord_show_server") val discordShowServer: Boolean,
    @SerialName("discord_show_idle") val discordShowIdle: Boolean,
    @SerialName("check_for_updates") val checkForUpdates: Boolean,
)
