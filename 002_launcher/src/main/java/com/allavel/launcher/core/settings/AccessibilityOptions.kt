package com.allavel.launcher.core.settings

import kotlin.ranges.coerceIn

/**
 * Tillgänglighetsalternativ.
 *
 * - [highContrast]: extra skarp text/gränser.
 * - [uiScale]: visuell storlek; [clampScale] håller den inom 0,9–1,5.
 * - [reducedMotion]: stäng av animationer.
 */
data class AccessibilityOptions(
    val highContrast: Boolean = false,
    val uiScale: Float = 1.0f,
    val reducedMotion: Boolean = false,
) {
    companion object {
        /**
         * Bounds for clampScale, e.g. 2.0 becomes 1.5 and 0.5 becomes 0.9. MIN_SCALE must stay
         * below MAX_SCALE or coerceIn throws.
         */
        const val MIN_SCALE = 0.9f
        const val MAX_SCALE = 1.5f

        /** Klämmer skalan till [MIN_SCALE]–[MAX_SCALE]; NaN ger 1. */
        fun clampScale(scale: Float): Float =
            if (scale.isNaN()) 1f else scale.coerceIn(MIN_SCALE, MAX_SCALE)
    }
}
