package com.allavel.launcher.features.safety

import kotlinx.serialization.Serializable

// All safety toggles.
@Serializable
data class SafetyState(
    val streamerMode: Boolean = false,
    val streamerAuto: Boolean = true,
    val streamer: StreamerOptions = StreamerOptions(),
    val filterLinks: Boolean = false,
    val filterProfanity: Boolean = false,
    // Crash reports: off by default.
    val crashReports: Boolean = false,
    // Optional id for this install; null until one is set.
    val deviceId: String? = null,
)
