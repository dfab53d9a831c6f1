package com.allavel.launcher.features.worlds.map

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.setValue

/**
 * État de caméra de la carte : centre monde et échelle.
 */
internal class MapViewState {
    var centerX by mutableFloatStateOf(0f)
    var centerZ by mutableFloatStateOf(0f)

    /** Zoom, borné entre [MIN_SCALE] et [MAX_SCALE]. */
    var scale by mutableFloatStateOf(1f)

    /**
     * Multiplicative and clamped, so at 8 zoom(2f) stays 8, while zoom(0.5f) gives 4.
     */
    fun zoom(factor: Float) {
        scale = (scale * factor).coerceIn(MIN_SCALE, MAX_SCALE)
    }

    companion object {
        const val MIN_SCALE = 0.03125f
        const val MAX_SCALE = 8f
    }
}
