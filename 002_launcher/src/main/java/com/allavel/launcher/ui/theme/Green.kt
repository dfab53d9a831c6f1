/*
 * Holds fixed opaque ARGB green shades; a higher numeric suffix gives a darker color, from G300 to
 * G950.
 */
package com.allavel.launcher.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Couleurs brutes de la lignée verte.
 */
object Green {
    val G300: Color = Color(0xFF86EFAC)
    val G400: Color = Color(0xFF4ADE80)
    val G500: Color = Color(0xFF22C55E)
    val G600: Color = Color(0xFF16A34A)
    val G700: Color = Color(0xFF15803D)
    val G900: Color = Color(0xFF14532D)
    val G950: Color = Color(0xFF052E16)
}
