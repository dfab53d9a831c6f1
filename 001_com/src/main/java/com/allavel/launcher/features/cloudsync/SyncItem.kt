package com.allavel.launcher.features.cloudsync

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Elemento sincronizado en la nube. `size_bytes`, `device` y `updated_at`
 * son opcionales y toman valores vacíos por defecto.
 */
@Serializable
data class SyncItem(
    val kind: String,
    val key: String,
    val revision: Long,
    val sha256: String,
    @SerialName("size_bytes") val sizeBytes: Long = 0,
    val device: String = "",
    @SerialName("updated_at") val updatedAt: String = "",
)
