package com.allavel.launcher.features.safety

import kotlinx.serialization.Serializable

/** Which data the streamer-mode hiding covers. */
@Serializable
data class StreamerOptions(
    val names: Boolean = true,
    val addresses: Boolean = true,
    val messages: Boolean = true,
    val coordinates: Boolean = true,
)
