/*
 * Builds the launcher's website-styled theme from one private palette: the dark and light tonal
 * ladders feed two Material 3 color schemes, two extended color sets and a shared shape scale.
 * Fonts resolve lazily: the display face is read from a bundled classpath resource, and the body
 * face is looked up among OS-specific installed font names. Each font lookup runs once, on first
 * access, and its outcome, including absence, is kept for later calls.
 */
package com.allavel.launcher.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.platform.Font
import androidx.compose.ui.unit.dp

import com.allavel.launcher.core.platform.OsFamily
import com.allavel.launcher.core.platform.Platform

import java.util.Optional

/**
 * Website visual language: Unbounded display headings, with the platform's system UI font
 * for body text.
 */
object WebsiteStyle {
    /**
     * Dark tonal ladder: bg, raised, surface, surface2 and surface3 get lighter at each step (0A,
     * 10, 15, 1D, 26 per channel), matching the surfaceContainerLowest to surfaceContainerHighest
     * order in the dark scheme.
     */
    private val darkBg = Color(0xFF0A0A0A)
    private val darkRaised = Color(0xFF101010)
    private val darkSurface = Color(0xFF151515)
    private val darkSurface2 = Color(0xFF1D1D1D)
    private val darkSurface3 = Color(0xFF262626)
    private val darkText = Color(0xFFFAFAFA)
    private val darkText2 = Color(0xFFD4D4D4)
    private val darkMuted = Color(0xFFA3A3A3)
    private val green950 = Color(0xFF052E14)
    private val darkAccentSoft = Color(0xFF0D2014)

    /**
     * Light ladder runs the other way: FF, FA, F5, EC, E2 per channel, so each higher container
     * tier is slightly darker.
     */
    private val lightBg = Color(0xFFFFFFFF)
    private val lightRaised = Color(0xFFFAFAFA)
    private val lightSurface = Color(0xFFF5F5F5)
    private val lightSurface2 = Color(0xFFECECEC)
    private val lightSurface3 = Color(0xFFE2E2E2)
    private val lightText = Color(0xFF0A0A0A)
    private val lightText2 = Color(0xFF333333)
    private val lightMuted = Color(0xFF595959)

    /** Headings and display text use the bundled Unbounded SemiBold; null when the font resource is missing. */
    val displayFamily: FontFamily? by lazy {
        // getResourceAsStream yields null when the file is absent, so the safe call skips loading
        // and the property becomes null; use closes the stream once readBytes has copied the whole
        // font. Lazy caches the null result as well, so a missing file is not retried.
        WebsiteStyle::class.java.classLoader
            .getResourceAsStream("fonts/Unbounded-SemiBold.ttf")
            ?.use { input ->
                FontFamily(
                    Font(
                        identity = "Unbounded-SemiBold",
                        data = input.readBytes(),
                        weight = FontWeight.SemiBold,
                    ),
                )
            }
    }

    /** Negative letter spacing for display text. */
    const val DISPLAY_TRACKING: Double = -0.03

    /**
     * Holds the result of ReadableFonts.installed, which may be null. Platform.os is read only on
     * the first systemUiFamily call, and its list of candidate names is resolved then.
     */
    private val systemUi: Optional<FontFamily> by lazy {
        Optional.ofNullable(
            ReadableFonts.installed(systemUiCandidates(Platform.os)),
        )
    }

    /**
     * Null when the lookup matched no candidate name.
     */
    fun systemUiFamily(): FontFamily? = systemUi.orElse(null)

    /** System UI font names to look for on the given OS, in order of preference. */
    fun systemUiCandidates(os: OsFamily): List<String> = when (os) {
        OsFamily.MACOS -> listOf(".AppleSystemUIFont", "SF Pro Text", "SF Pro", "Helvetica Neue")
        OsFamily.WINDOWS -> listOf("Segoe UI")
        OsFamily.LINUX -> listOf("Cantarell", "Ubuntu", "Noto Sans", "DejaVu Sans")
    }

    /**
     * Primary is near-white text, so filled primary elements draw light on the dark background,
     * and the green accent lives in the tertiary slots. The transparent surfaceTint removes
     * Material 3's tinted elevation overlay, so surfaces show only the palette tones.
     */
    val dark: ColorScheme = darkColorScheme(
        primary = darkText,
        onPrimary = darkBg,
        primaryContainer = darkSurface3,
        onPrimaryContainer = darkText,
        secondary = darkText2,
        onSecondary = Color(0xFF171717),
        secondaryContainer = darkSurface2,
        onSecondaryContainer = darkText,
        tertiary = Green.G500,
        onTertiary = green950,
        tertiaryContainer = darkAccentSoft,
        onTertiaryContainer = Green.G400,
        error = Color(0xFFF87171),
        onError = Color(0xFF450A0A),
        errorContainer = Color(0xFF2A1212),
        onErrorContainer = Color(0xFFFECACA),
        background = darkBg,
        onBackground = darkText,
        surface = darkRaised,
        onSurface = darkText,
        surfaceVariant = darkSurface2,
        onSurfaceVariant = darkMuted,
        surfaceTint = Color.Transparent,
        outline = Color(0xFF404040),
        outlineVariant = darkSurface3,
        scrim = Color.Black,
        inverseSurface = darkText,
        inverseOnSurface = Color(0xFF171717),
        inversePrimary = Color(0xFF171717),
        surfaceDim = darkBg,
        surfaceBright = darkSurface3,
        surfaceContainerLowest = darkBg,
        surfaceContainerLow = darkRaised,
        surfaceContainer = darkSurface,
        surfaceContainerHigh = darkSurface2,
        surfaceContainerHighest = darkSurface3,
    )

    /**
     * Mirrors the dark scheme with the ladders swapped: primary is near-black, and onPrimary
     * reuses darkText (FAFAFA). Surface equals background here, while surfaceDim takes the darkest
     * ladder tone and surfaceBright the white background.
     */
    val light: ColorScheme = lightColorScheme(
        primary = lightText,
        onPrimary = darkText,
        primaryContainer = lightSurface3,
        onPrimaryContainer = lightText,
        secondary = lightText2,
        onSecondary = darkText,
        secondaryContainer = lightSurface2,
        onSecondaryContainer = lightText,
        tertiary = Green.G700,
        onTertiary = Color.White,
        tertiaryContainer = Color(0xFFDCFCE7),
        onTertiaryContainer = Green.G900,
        error = Color(0xFFB91C1C),
        onError = Color.White,
        errorContainer = Color(0xFFFEE2E2),
        onErrorContainer = Color(0xFF7F1D1D),
        background = lightBg,
        onBackground = lightText,
        surface = lightBg,
        onSurface = lightText,
        surfaceVariant = lightSurface,
        onSurfaceVariant = lightMuted,
        surfaceTint = Color.Transparent,
        outline = Color(0xFFA3A3A3),
        outlineVariant = Color(0xFFE5E5E5),
        scrim = Color.Black,
        inverseSurface = Color(0xFF171717),
        inverseOnSurface = lightSurface,
        inversePrimary = lightSurface,
        surfaceDim = lightSurface3,
        surfaceBright = lightBg,
        surfaceContainerLowest = lightBg,
        surfaceContainerLow = lightRaised,
        surfaceContainer = lightSurface,
        surfaceContainerHigh = lightSurface2,
        surfaceContainerHighest = lightSurface3,
    )

    /**
     * Arguments are positional, so their order must follow the ExtendedColors constructor. The
     * fifth and seventh arguments share one amber value, and the final flag is true here and false
     * in lightExtended.
     */
    val darkExtended: ExtendedColors = ExtendedColors(
        Green.G500,
        green950,
        darkAccentSoft,
        Green.G400,
        Color(0xFFFBBF24),
        Color(0xFFF87171),
        Color(0xFFFBBF24),
        darkText2,
        Color(0xFF737373),
        true,
    )

    /**
     * Uses Green.G600 where the dark set uses G500, and it keeps green950 as its second value, the
     * same as the dark set.
     */
    val lightExtended: ExtendedColors = ExtendedColors(
        Green.G600,
        green950,
        Color(0xFFDCFCE7),
        Green.G900,
        Color(0xFFA16207),
        Color(0xFFB91C1C),
        Color(0xFFA16207),
        Color(0xFF171717),
        Color(0xFF737373),
        false,
    )

    /** Website radius scale wrapped into Material 3 shape slots. */
    val shapes: Shapes = Shapes(
        extraSmall = RoundedCornerShape(8.dp),
        small = RoundedCornerShape(12.dp),
        medium = RoundedCornerShape(16.dp),
        large = RoundedCornerShape(24.dp),
        extraLarge = RoundedCornerShape(32.dp),
    )
}
