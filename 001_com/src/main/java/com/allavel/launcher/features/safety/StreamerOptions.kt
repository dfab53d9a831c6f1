package com.allavel.launcher.features.safety

import kotlinx.serialization.Serializable

/**
 * Opciones del modo streamer: lo que se oculta cuando está activo.
 */
@Serializable
data class StreamerOptions(
    val names: Boolean = true,
    val addresses: Boolean = true,
    val messages: Boolean = true,
    val coordinates: Boolean = true,
)
