/*
 * Holds fixed high-contrast Material 3 color schemes, one dark and one light, plus a matching
 * ExtendedColors value for each, all as read-only properties of one singleton. The dark scheme
 * puts white or near-white content on black surfaces, and the light scheme mirrors it with black
 * content on white. Both set surfaceTint to transparent, so Material 3 adds no tonal tint to
 * elevated surfaces, and elevation shows only through the surfaceContainer steps.
 */
package com.allavel.launcher.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.ui.graphics.Color

/** High-contrast color schemes and extended colors for dark and light mode. */
object HighContrast {
    /**
     * Surface containers step upward from pure black through greys (Lowest black, then 0D, 14, 1A,
     * 24 per channel), so stacked containers stay distinguishable without tint. Tertiary takes
     * Green.G400 with black on it, and error pairs a light red with black text.
     */
    val dark: ColorScheme = darkColorScheme(
        primary = Color.White, onPrimary = Color.Black,
        primaryContainer = Color(0xFF262626), onPrimaryContainer = Color.White,
        inversePrimary = Color.Black,
        secondary = Color(0xFFE6E6E6), onSecondary = Color.Black,
        secondaryContainer = Color(0xFF262626), onSecondaryContainer = Color.White,
        tertiary = Green.G400, onTertiary = Color.Black,
        tertiaryContainer = Color(0xFF003A16), onTertiaryContainer = Color(0xFFBBF7D0),
        background = Color.Black, onBackground = Color.White,
        surface = Color.Black, onSurface = Color.White,
        surfaceVariant = Color(0xFF1A1A1A), onSurfaceVariant = Color(0xFFE6E6E6),
        surfaceTint = Color.Transparent,
        surfaceBright = Color(0xFF292929),
        surfaceDim = Color.Black,
        surfaceContainerLowest = Color.Black,
        surfaceContainerLow = Color(0xFF0D0D0D),
        surfaceContainer = Color(0xFF141414),
        surfaceContainerHigh = Color(0xFF1A1A1A),
        surfaceContainerHighest = Color(0xFF242424),
        inverseSurface = Color.White, inverseOnSurface = Color.Black,
        outline = Color(0xFFB3B3B3), outlineVariant = Color(0xFF8C8C8C),
        error = Color(0xFFFF8A80), onError = Color.Black,
        errorContainer = Color(0xFF3A0000), onErrorContainer = Color(0xFFFFDAD6),
        scrim = Color.Black,
    )

    /**
     * Mirror of the dark scheme: surface containers step downward from white (F7, F0, E8, E0), and
     * primary and secondary are near-black with white on them.
     */
    val light: ColorScheme = lightColorScheme(
        primary = Color.Black, onPrimary = Color.White,
        primaryContainer = Color(0xFFE0E0E0), onPrimaryContainer = Color.Black,
        inversePrimary = Color.White,
        secondary = Color(0xFF1A1A1A), onSecondary = Color.White,
        secondaryContainer = Color(0xFFE0E0E0), onSecondaryContainer = Color.Black,
        tertiary = Color(0xFF166534), onTertiary = Color.White,
        tertiaryContainer = Color(0xFFDCFCE7), onTertiaryContainer = Green.G950,
        background = Color.White, onBackground = Color.Black,
        surface = Color.White, onSurface = Color.Black,
        surfaceVariant = Color(0xFFF0F0F0), onSurfaceVariant = Color(0xFF1A1A1A),
        surfaceTint = Color.Transparent,
        surfaceBright = Color.White,
        surfaceDim = Color(0xFFE0E0E0),
        surfaceContainerLowest = Color.White,
        surfaceContainerLow = Color(0xFFF7F7F7),
        surfaceContainer = Color(0xFFF0F0F0),
        surfaceContainerHigh = Color(0xFFE8E8E8),
        surfaceContainerHighest = Color(0xFFE0E0E0),
        inverseSurface = Color.Black, inverseOnSurface = Color.White,
        outline = Color(0xFF4D4D4D), outlineVariant = Color(0xFF737373),
        error = Color(0xFFB3261E), onError = Color.White,
        errorContainer = Color(0xFFFFE5E5), onErrorContainer = Color(0xFF5C0000),
        scrim = Color.Black,
    )

    /**
     * The arguments are positional. The first four repeat this dark scheme's tertiary, onTertiary,
     * tertiaryContainer and onTertiaryContainer, and the sixth repeats its error color, so
     * changing any of those in the scheme needs the same change here to keep them in step.
     */
    val darkExtended = ExtendedColors(
        Green.G400,
        Color.Black,
        Color(0xFF003A16),
        Color(0xFFBBF7D0),
        Color(0xFFFFD54F),
        Color(0xFFFF8A80),
        Color(0xFFFFD54F),
        Color.White,
        Color(0xFFBDBDBD),
        true,
    )

    /**
     * Same positional layout as darkExtended, taking the light scheme's tertiary quartet and error
     * color, with the final flag false where the dark one is true.
     */
    val lightExtended = ExtendedColors(
        Color(0xFF166534),
        Color.White,
        Color(0xFFDCFCE7),
        Green.G950,
        Color(0xFF8A4B00),
        Color(0xFFB3261E),
        Color(0xFF8A4B00),
        Color.Black,
        Color(0xFF4D4D4D),
        false,
    )
}
