package com.allavel.launcher.features.cloudsync

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Per-instance runtime settings: allocated memory and launch resolution.
 */
@Serializable
data class SyncInstanceSettings(
    @SerialName("min_memory_mb") val minMemoryMb: Int? = null,
    @SerialName("max_memory_mb") val maxMemoryMb: Int? = null,
    val fullscreen: Boolean = false,
    val width: Int? = null,
    val height: Int? = null,
)
