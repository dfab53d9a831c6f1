package com.allavel.launcher.ui.theme

import androidx.compose.foundation.IndicationNodeFactory
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.LocalScrollbarStyle
import androidx.compose.foundation.ScrollbarStyle
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.intl.LocaleList
import androidx.compose.ui.text.platform.Font
import androidx.compose.ui.text.platform.SystemFont
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp

import com.allavel.launcher.core.settings.ReadableFont
import com.allavel.launcher.core.settings.ThemeMode

import java.util.Optional
import java.util.concurrent.ConcurrentHashMap

import org.jetbrains.skia.FontMgr
import org.jetbrains.skia.FontStyle

/**
 * surfaceTint is transparent, so elevated Material 3 surfaces get no tonal tint and keep the
 * listed surface colors.
 */
private val DarkScheme = darkColorScheme(
    primary = Color(0xFFFAFAFA),
    onPrimary = Color(0xFF0A0A0B),
    primaryContainer = Color(0xFF27272A),
    onPrimaryContainer = Color(0xFFFAFAFA),
    inversePrimary = Color(0xFF18181B),
    secondary = Color(0xFFD4D4D8),
    onSecondary = Color(0xFF18181B),
    secondaryContainer = Color(0xFF2A2A2E),
    onSecondaryContainer = Color(0xFFF4F4F5),
    tertiary = Green.G500,
    onTertiary = Green.G950,
    tertiaryContainer = Green.G900,
    onTertiaryContainer = Color(0xFFBBF7D0),
    background = Color(0xFF0A0A0B),
    onBackground = Color(0xFFEDEDED),
    surface = Color(0xFF0E0E0F),
    onSurface = Color(0xFFEDEDED),
    surfaceVariant = Color(0xFF1F1F22),
    onSurfaceVariant = Color(0xFFA1A1AA),
    surfaceTint = Color.Transparent,
    inverseSurface = Color(0xFFEDEDED),
    inverseOnSurface = Color(0xFF18181A),
    error = Color(0xFFF87171),
    onError = Color(0xFF450A0A),
    errorContainer = Color(0xFF3F1111),
    onErrorContainer = Color(0xFFFECACA),
    outline = Color(0xFF3F3F46),
    outlineVariant = Color(0xFF27272A),
    scrim = Color.Black,
    surfaceBright = Color(0xFF2A2A2D),
    surfaceDim = Color(0xFF0A0A0B),
    surfaceContainerLowest = Color(0xFF070708),
    surfaceContainerLow = Color(0xFF121214),
    surfaceContainer = Color(0xFF17171A),
    surfaceContainerHigh = Color(0xFF1E1E21),
    surfaceContainerHighest = Color(0xFF26262A),
)

/** Light theme — surfaces are neutral whites/greys. */
private val LightScheme = lightColorScheme(
    primary = Color(0xFF0A0A0B),
    onPrimary = Color(0xFFFAFAFA),
    primaryContainer = Color(0xFFE4E4E7),
    onPrimaryContainer = Color(0xFF0A0A0B),
    inversePrimary = Color(0xFFF4F4F5),
    secondary = Color(0xFF3F3F46),
    onSecondary = Color(0xFFFAFAFA),
    secondaryContainer = Color(0xFFE6E6E9),
    onSecondaryContainer = Color(0xFF18181B),
    tertiary = Green.G600,
    onTertiary = Color.White,
    tertiaryContainer = Color(0xFFDCFCE7),
    onTertiaryContainer = Green.G900,
    background = Color(0xFFFAFAFA),
    onBackground = Color(0xFF0A0A0B),
    surface = Color(0xFFFFFFFF),
    onSurface = Color(0xFF0A0A0B),
    surfaceVariant = Color(0xFFF1F1F3),
    onSurfaceVariant = Color(0xFF52525B),
    surfaceTint = Color.Transparent,
    inverseSurface = Color(0xFF18181B),
    inverseOnSurface = Color(0xFFF4F4F5),
    error = Color(0xFFDC2626),
    onError = Color.White,
    errorContainer = Color(0xFFFEE2E2),
    onErrorContainer = Color(0xFF7F1D1D),
    outline = Color(0xFFA1A1AA),
    outlineVariant = Color(0xFFE4E4E7),
    scrim = Color.Black,
    surfaceBright = Color(0xFFFFFFFF),
    surfaceDim = Color(0xFFE4E4E7),
    surfaceContainerLowest = Color(0xFFFFFFFF),
    surfaceContainerLow = Color(0xFFF7F7F8),
    surfaceContainer = Color(0xFFF2F2F4),
    surfaceContainerHigh = Color(0xFFEBEBEE),
    surfaceContainerHighest = Color(0xFFE4E4E7),
)

// Status role colors for both themes.
private val DarkExtended = ExtendedColors(
    Green.G500,
    Green.G950,
    Color(0xFF0F2A1A),
    Green.G300,
    Color(0xFFFBBF24),
    Color(0xFFF87171),
    Color(0xFFFBBF24),
    Color(0xFFE4E4E7),
    Color(0xFF71717A),
    true,
)

/**
 * The positional arguments follow the same order as DarkExtended; the final flag is false here and
 * true there.
 */
private val LightExtended = ExtendedColors(
    Green.G600,
    Color.White,
    Color(0xFFDCFCE7),
    Green.G900,
    Color(0xFFB45309),
    Color(0xFFDC2626),
    Color(0xFFB45309),
    Color(0xFF18181B),
    Color(0xFF71717A),
    false,
)

/** Theme-derived role colors; read via [extended] from composables under [AllavelTheme]. */
val LocalExtendedColors: ProvidableCompositionLocal<ExtendedColors> = staticCompositionLocalOf { DarkExtended }

/**
 * Status colors for the current theme, e.g. `MaterialTheme.extended`. They follow the theme
 * automatically.
 */
val MaterialTheme.extended: ExtendedColors
    /**
     * ReadOnlyComposable is valid because the getter only reads a composition local.
     */
    @Composable
    @ReadOnlyComposable
    get() = LocalExtendedColors.current

/** Bundled Inter, loaded from the classpath in four weights. */
val InterFamily: FontFamily by lazy {
    // The four files are read once, on first access. A missing file throws there and again on
    // every later access, because a failed lazy initializer is retried.
    FontFamily(
        interFontFile("Regular", FontWeight.Normal),
        interFontFile("Medium", FontWeight.Medium),
        interFontFile("SemiBold", FontWeight.SemiBold),
        interFontFile("Bold", FontWeight.Bold),
    )
}

/**
 * The system font for a CJK [localeTag], or null when none is needed or none is installed. The
 * host's CJK font is looked up via [FontMgr] with a sample glyph of the script and resolved once
 * per locale tag.
 */
fun cjkFontFamily(localeTag: String?): FontFamily? {
    // A null locale never uses a CJK font.
    val tag = localeTag ?: return null
    // Only the language subtag is compared, case-insensitively, so "ja-JP" and "JA" both select
    // the Japanese sample.
    val sample = when (tag.substringBefore('-').lowercase()) {
        "ja" -> 'あ'
        "zh" -> '中'
        "ko" -> '한'
        else -> return null // Not a CJK locale
    }
    // The cache key is the full tag, so "zh-CN" and "zh-TW" are looked up and cached separately,
    // and the tag is also passed as the language hint. On a ConcurrentHashMap, getOrPut may run
    // this block more than once under contention; only one result is kept.
    return cjkFamilies.getOrPut(tag) {
        // Any lookup failure becomes null and is cached like a missing font, so a failing tag is
        // not retried.
        val familyName = runCatching {
            FontMgr.default.matchFamilyStyleCharacter(
                null,
                FontStyle.NORMAL,
                arrayOf(tag),
                sample.code,
            )?.familyName
        }.getOrNull()
        // A ConcurrentHashMap cannot hold null values, so a missing font is stored as an empty
        // Optional.
        Optional.ofNullable(
            familyName?.let { name ->
                FontFamily(
                    SystemFont(name, FontWeight.Normal),
                    SystemFont(name, FontWeight.Medium),
                    SystemFont(name, FontWeight.SemiBold),
                    SystemFont(name, FontWeight.Bold),
                )
            },
        )
    }.orElse(null)
}

// Optional so that a locale without an installed CJK font is cached too.
private val cjkFamilies = ConcurrentHashMap<String, Optional<FontFamily>>()

/**
 * The app's typography. A CJK locale pins the whole app to the host's CJK font; otherwise the
 * readable font from the settings applies, then (for the website look with the default font) the
 * system UI face, then Inter.
 */
fun allavelTypography(
    scale: Float,
    locale: String? = null,
    font: ReadableFont = ReadableFont.DEFAULT,
    website: Boolean = false,
): Typography {
    val locales = locale?.let { LocaleList(it) }
    // A CJK font, when found, wins over the readable-font choice from the settings.
    val special = cjkFontFamily(locale) ?: ReadableFonts.family(font)
    // This is decided from the tag alone, so a CJK locale with no installed CJK font still turns
    // off the website fonts.
    val cjk = locale?.substringBefore('-')?.lowercase() in setOf("ja", "zh", "ko")
    // Website fonts apply only when the readable font is left at DEFAULT.
    val websiteFonts = website && !cjk && font == ReadableFont.DEFAULT
    val family = special
        ?: (if (websiteFonts) WebsiteStyle.systemUiFamily() else null)
        ?: InterFamily
    val display = if (websiteFonts) WebsiteStyle.displayFamily else null
    val (extraTracking, lineFactor) = ReadableFonts.spacing(font)

    fun style(
        size: Int,
        line: Int,
        weight: FontWeight,
        trackingEm: Double = 0.0,
    ): TextStyle = TextStyle(
        fontSize = (size * scale).sp,
        lineHeight = (line * scale * lineFactor).sp,
        fontFamily = family,
        fontWeight = weight,
        letterSpacing = (trackingEm + extraTracking).em, // font tracking + the Settings readable delta
        localeList = locales,
    )

    // Headings use the display face when there is one, at a smaller size with tighter tracking.
    fun heading(size: Int, line: Int, weight: FontWeight, trackingEm: Double): TextStyle =
        if (display == null) {
            style(size, line, weight, trackingEm)
        } else {
            // The display branch ignores weight, trackingEm, the readable tracking delta and
            // lineFactor. For example, displayLarge at scale 1 is 52 × 0.86 = 44.72sp on a 60sp
            // line.
            TextStyle(
                fontSize = (size * scale * 0.86f).sp,
                lineHeight = (line * scale).sp,
                fontFamily = display,
                fontWeight = FontWeight.SemiBold,
                letterSpacing = (-0.03).em,
                localeList = locales,
            )
        }

    return Typography(
        displayLarge = heading(52, 60, FontWeight.Bold, -0.02),
        displayMedium = heading(42, 50, FontWeight.Bold, -0.02),
        displaySmall = heading(34, 42, FontWeight.SemiBold, -0.015),
        headlineLarge = heading(30, 38, FontWeight.SemiBold, -0.015),
        headlineMedium = heading(26, 34, FontWeight.SemiBold, -0.01),
        headlineSmall = heading(22, 30, FontWeight.SemiBold, -0.01),
        titleLarge = style(19, 26, FontWeight.SemiBold, -0.005),
        titleMedium = style(15, 22, FontWeight.SemiBold),
        titleSmall = style(13, 20, FontWeight.SemiBold),
        bodyLarge = style(15, 23, FontWeight.Normal),
        bodyMedium = style(14, 20, FontWeight.Normal),
        bodySmall = style(12, 17, FontWeight.Normal),
        labelLarge = style(14, 20, FontWeight.Medium),
        labelMedium = style(12, 16, FontWeight.Medium, 0.01),
        labelSmall = style(11, 15, FontWeight.Medium, 0.02),
    )
}

// M3 shape scale: 6, 8, 12, 16 and 24dp corner radii.
val AllavelShapes = Shapes(
    extraSmall = RoundedCornerShape(6.dp),
    small = RoundedCornerShape(8.dp),
    medium = RoundedCornerShape(12.dp),
    large = RoundedCornerShape(16.dp),
    extraLarge = RoundedCornerShape(24.dp),
)

/** The platform's stock monospace family. */
val MonoFamily: FontFamily = FontFamily.Monospace

/** Whether [mode] resolves to the dark theme; [ThemeMode.SYSTEM] follows the OS setting. */
@Composable
fun resolveDark(mode: ThemeMode): Boolean = when (mode) {
    // This is re-read on recomposition, so SYSTEM follows OS changes while the theme is composed.
    ThemeMode.SYSTEM -> isSystemInDarkTheme()
    ThemeMode.LIGHT -> false
    ThemeMode.DARK -> true
}

/**
 * The app theme. High contrast takes precedence over the website look and disables a custom
 * accent; it also provides the scrollbar style and a focus-ring indication.
 */
@Composable
fun AllavelTheme(
    dark: Boolean,
    typographyScale: Float = 1f,
    accent: String? = null,
    highContrast: Boolean = false,
    reducedMotion: Boolean = false,
    locale: String? = null,
    font: ReadableFont = ReadableFont.DEFAULT,
    website: Boolean = false,
    content: @Composable () -> Unit,
) {
    // Typography is rebuilt only when one of these four inputs changes; dark mode and accent do
    // not affect it.
    val typography = remember(typographyScale, locale, font, website) {
        allavelTypography(typographyScale, locale, font, website)
    }
    // Under high contrast, custom is always null, so no accent is applied even if one is set.
    val custom = if (!highContrast && !AccentPalette.isDefault(accent)) AccentPalette.parse(accent) else null
    val extended = remember(dark, custom, highContrast, website) {
        val template = when {
            highContrast -> if (dark) HighContrast.darkExtended else HighContrast.lightExtended
            website -> if (dark) WebsiteStyle.darkExtended else WebsiteStyle.lightExtended
            else -> if (dark) DarkExtended else LightExtended
        }
        // A custom accent replaces the template's role colors; without one, the template is used
        // as is.
        custom?.let { AccentPalette.extended(it, dark, template) } ?: template
    }
    val scheme = remember(dark, extended, highContrast, website) {
        val base = when {
            highContrast -> if (dark) HighContrast.dark else HighContrast.light
            website -> if (dark) WebsiteStyle.dark else WebsiteStyle.light
            else -> if (dark) DarkScheme else LightScheme
        }
        // The accent scheme is built from the already-accented extended colors, so extended must
        // be computed first; keying on extended also picks up accent changes.
        if (custom == null) base else AccentPalette.scheme(base, extended)
    }
    CompositionLocalProvider(
        LocalExtendedColors provides extended,
        LocalA11y provides A11y(highContrast, reducedMotion),
    ) {
        MaterialTheme(
            colorScheme = scheme,
            shapes = if (website) WebsiteStyle.shapes else AllavelShapes,
            typography = typography,
        ) {
            // This is read inside MaterialTheme, so the scrollbar follows the scheme just
            // provided, including any accent.
            val onSurface = MaterialTheme.colorScheme.onSurface
            val scrollbar = remember(onSurface) {
                ScrollbarStyle(
                    minimalHeight = 24.dp,
                    thickness = 8.dp,
                    shape = RoundedCornerShape(4.dp),
                    hoverDurationMillis = 250,
                    unhoverColor = onSurface.copy(alpha = 0.16f),
                    hoverColor = onSurface.copy(alpha = 0.38f),
                )
            }
            val ringColor = MaterialTheme.colorScheme.primary
            // This reads the indication from outside this theme before it is overridden below, so
            // the focus ring wraps whatever the caller supplied.
            val base = LocalIndication.current
            val indication = remember(base, ringColor) {
                // Wraps the current indication (or a ripple) with a focus ring.
                FocusRingIndication(base as? IndicationNodeFactory ?: ripple(), ringColor)
            }
            // Content sees both the scrollbar style and the focus-ring indication, on top of the
            // scheme, shapes and typography.
            CompositionLocalProvider(
                LocalScrollbarStyle provides scrollbar,
                LocalIndication provides indication,
                content = content,
            )
        }
    }
}

// Loads one bundled Inter weight from the classpath.
private fun interFontFile(file: String, weight: FontWeight): Font {
    val name = "Inter-$file"
    // This throws IllegalArgumentException naming the font when the resource is absent from the
    // context class loader.
    val bytes = requireNotNull(
        Thread.currentThread()
            .contextClassLoader
            .getResourceAsStream("fonts/$name.ttf"),
    ) { "Missing font $name" }
        .use { it.readBytes() }
    return Font(name, bytes, weight)
}
