package com.allavel.launcher.features.perf

import kotlinx.serialization.Serializable

/**
 * Registro del uso de heap del juego.
 *
 * @property peakMb MB más altos que alcanzó el juego.
 * @property maxMb MB máximos de heap del juego.
 * @property at epoch ms en el que se registró el pico.
 * @property alarmed Si este registro activó una alarma.
 * @property suggestMb MB sugeridos, o `null` si no hay sugerencia.
 */
@Serializable
data class HeapRecord(
    val peakMb: Int,
    val maxMb: Int,
    val at: Long,
    val alarmed: Boolean,
    val suggestMb: Int? = null,
)
