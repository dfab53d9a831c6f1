package com.allavel.launcher.features.modules.market

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so missing JSON keys decode without error.
 */
@Serializable
data class PresenceEntry(
    val live: Boolean = false,
    val status: String = "offline",
    val activity: String? = null,
    @SerialName("last_seen") val lastSeen: String? = null,
)
