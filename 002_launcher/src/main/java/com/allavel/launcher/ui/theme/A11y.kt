package com.allavel.launcher.ui.theme

/**
 * Bedienhilfen: `highContrast` verschärft die Kontraste, `reducedMotion` reduziert
 * Animationen. Beide sind standardmäßig aus.
 */
data class A11y(
    val highContrast: Boolean = false,
    val reducedMotion: Boolean = false,
)
