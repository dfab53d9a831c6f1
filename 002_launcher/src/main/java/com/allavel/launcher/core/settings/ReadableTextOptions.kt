package com.allavel.launcher.core.settings

/**
 * Readable text preferences (font and text size).
 */
data class ReadableTextOptions(
    val font: ReadableFont = ReadableFont.DEFAULT,
    /** Text size multiplier. */
    val textScale: Float = 1f,
) {
    companion object {
        const val MIN_TEXT_SCALE = 0.85f
        const val MAX_TEXT_SCALE = 1.6f

        /**
         * NaN falls back to 1f because coerceIn returns NaN unchanged; 2.0 becomes 1.6.
         */
        fun clampTextScale(scale: Float): Float =
            if (scale.isNaN()) 1f else scale.coerceIn(MIN_TEXT_SCALE, MAX_TEXT_SCALE)
    }
}
