/*
 * Defines the launcher's Compose theme: light and dark color schemes, extended colors, the Inter
 * and system CJK font families, shapes, typography, and the AllavelTheme root composable that
 * installs them. AllavelTheme builds typography through allavelTypography. That function picks a
 * base family in a set order: CJK face first, then readable font, then website UI family, then
 * Inter. It sends each role through textStyle or headingStyle. Colors follow one order, high
 * contrast first, then website, then dark or light, with an optional accent recolor on top. The
 * outer provider runs before MaterialTheme, and the scrollbar and focus ring are built inside it
 * because they read MaterialTheme.colorScheme. Resolved CJK families are cached in a map that any
 * thread may share.
 */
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

// ===== Colors =====
private val DarkScheme =
    darkColorScheme(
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

/**
 * Light counterpart of DarkScheme, used when dark is false and neither high contrast nor website
 * mode applies. A transparent surfaceTint keeps tonal elevation from tinting surfaces.
 */
private val LightScheme =
    lightColorScheme(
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

// ===== Extended colors =====
private val DarkExtended =
    ExtendedColors(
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
 * Arguments are positional in ExtendedColors' constructor order, so each entry must stay aligned
 * with its DarkExtended counterpart. The final flag is false here, while DarkExtended passes true.
 */
private val LightExtended =
    ExtendedColors(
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

/**
 * DarkExtended is the value outside AllavelTheme. As a static local, a new value recomposes the
 * whole subtree below the provider.
 */
val LocalExtendedColors = staticCompositionLocalOf { DarkExtended }

/**
 * Lets any composable write MaterialTheme.extended to read LocalExtendedColors. Outside
 * AllavelTheme this yields DarkExtended.
 */
val MaterialTheme.extended: ExtendedColors
    /**
     * ReadOnlyComposable fits because the getter only reads a composition local and writes nothing
     * to the composition.
     */
    @Composable @ReadOnlyComposable
    get() = LocalExtendedColors.current

/**
 * Inter loaded lazily from bundled TTF resources on the context class loader.
 */
val InterFamily: FontFamily by lazy {
    // Reads the whole TTF into memory. A missing resource makes requireNotNull throw
    // IllegalArgumentException on first access to InterFamily, and the lazy initializer then runs
    // again on the next access.
    fun font(
        file: String,
        weight: FontWeight,
    ): Font {
        // The identity keys the loaded font. For example, file "Bold" gives "Inter-Bold".
        val identity = "Inter-$file"
        // use closes the resource stream even when readBytes throws.
        val bytes =
            requireNotNull(Thread.currentThread().contextClassLoader.getResourceAsStream("fonts/Inter-$file.ttf")) {
                "Missing font Inter-$file"
            }.use { it.readBytes() }
        return Font(identity, bytes, weight)
    }
    // Only these four weights are bundled, so requests for any other weight resolve among them.
    FontFamily(
        font("Regular", FontWeight.Normal),
        font("Medium", FontWeight.Medium),
        font("SemiBold", FontWeight.SemiBold),
        font("Bold", FontWeight.Bold),
    )
}

// Per-tag cache of resolved CJK families; an empty Optional records a miss.
private val cjkFamilies = ConcurrentHashMap<String, Optional<FontFamily>>()

/**
 * System CJK family for a ja/zh/ko BCP-47 tag: bundled Inter has no CJK
 * glyphs, so the platform font manager is asked for a face covering a
 * sample character of the language. Returns null for other locales or
 * when no face is found.
 */
fun cjkFontFamily(localeTag: String?): FontFamily? {
    // A null tag returns null before the cache is touched.
    val tag = localeTag ?: return null
    // Only the language subtag before the first '-' picks the sample, compared in lower case.
    // "zh-Hant-TW" gives "zh", "JA" gives "ja", and "en-US" returns null without caching.
    val sample =
        when (tag.substringBefore('-').lowercase()) {
            "ja" -> '\u3042'
            "ko" -> '\uD55C'
            "zh" -> '\u4E2D'
            else -> return null
        }
    // The cache key is the full tag, not just the language, because the tag is also passed to the
    // font manager. "zh-CN" and "zh-TW" are therefore resolved and cached separately. Concurrent
    // first calls may both compute, but only one result is stored.
    return cjkFamilies.getOrPut(tag) {
        // runCatching turns any font manager exception into a null name, which is then cached as a
        // miss like a failed match.
        val name =
            runCatching {
                // A null family name asks the default manager for any family that covers the
                // sample code point, with the tag as the language hint.
                FontMgr.default
                    .matchFamilyStyleCharacter(null, FontStyle.NORMAL, arrayOf(tag), sample.code)
                    ?.familyName
            }.getOrNull()
        // All four weights use the one matched family name, and the platform resolves each weight
        // within it.
        val family =
            name?.let { n ->
                FontFamily(
                    SystemFont(n, FontWeight.Normal),
                    SystemFont(n, FontWeight.Medium),
                    SystemFont(n, FontWeight.SemiBold),
                    SystemFont(n, FontWeight.Bold),
                )
            }
        // ConcurrentHashMap cannot hold null values, so an empty Optional stores the miss and
        // later calls skip the lookup. orElse(null) turns it back into a nullable result.
        Optional.ofNullable(family)
    }.orElse(null)
}

/**
 * The generic Compose monospace family, not a bundled font file.
 */
val MonoFamily: FontFamily = FontFamily.Monospace

/**
 * Allavel shape scale.
 */
val AllavelShapes =
    Shapes(
        extraSmall = RoundedCornerShape(6.dp),
        small = RoundedCornerShape(8.dp),
        medium = RoundedCornerShape(12.dp),
        large = RoundedCornerShape(16.dp),
        extraLarge = RoundedCornerShape(24.dp),
    )

// ===== Typography =====

/**
 * Build the Material3 typography for [scale] and a BCP-47 [locale] tag.
 *
 * Locale ja/zh/ko uses the platform CJK face; otherwise [font] picks a
 * readable family, falling back to Inter. With [website], the default
 * font and a non-CJK locale, the website's system UI family is used for
 * text and its display family for headings. Letter spacing and line
 * height follow ReadableFonts.spacing.
 */
fun allavelTypography(
    scale: Float,
    locale: String? = null,
    font: ReadableFont = ReadableFont.DEFAULT,
    website: Boolean = false,
): Typography {
    // A null locale leaves every style without a locale list.
    val localeList =
        locale?.let { LocaleList(it) }
    // A CJK face takes priority over the readable font choice. A null from both falls through to
    // the website or Inter fallback below.
    val localized =
        cjkFontFamily(locale) ?: ReadableFonts.family(font)
    // Same language parsing as cjkFontFamily. It is true for "ja-JP" even when no CJK face was
    // found, which still blocks the website fonts.
    val cjk = (locale?.substringBefore('-')?.lowercase()) in setOf("ja", "zh", "ko")
    // Website fonts apply only when website mode is on, the locale is not CJK and the readable
    // font is the default.
    val webFonts = website && !cjk && font == ReadableFont.DEFAULT
    // Inter is the last resort, so its resources are loaded only if neither the localized family
    // nor the website UI family is available.
    val baseFamily = localized ?: (if (webFonts) WebsiteStyle.systemUiFamily() else null) ?: InterFamily
    // A non-null hero family sends the six display and headline roles down the alternate path in
    // headingStyle.
    val heroFamily = if (webFonts) WebsiteStyle.displayFamily else null
    // tracking is an em offset added to every role's own tracking, and lineFactor multiplies each
    // line height.
    val (tracking, lineFactor) = ReadableFonts.spacing(font)

    // Display and headline roles go through headingStyle and the rest through textStyle. The named
    // tracking argument is the role offset, while the positional one is the global offset. For
    // example, bodyLarge at scale 1.2 with lineFactor 1.0 gives 18sp text on a 27.6sp line.
    return Typography(
        displayLarge = headingStyle(heroFamily, scale, localeList, lineFactor, tracking, baseFamily, 52, 60, FontWeight.Bold, tracking = -0.02),
        displayMedium = headingStyle(heroFamily, scale, localeList, lineFactor, tracking, baseFamily, 42, 50, FontWeight.Bold, tracking = -0.02),
        displaySmall = headingStyle(heroFamily, scale, localeList, lineFactor, tracking, baseFamily, 34, 42, FontWeight.SemiBold, tracking = -0.015),
        headlineLarge = headingStyle(heroFamily, scale, localeList, lineFactor, tracking, baseFamily, 30, 38, FontWeight.SemiBold, tracking = -0.015),
        headlineMedium = headingStyle(heroFamily, scale, localeList, lineFactor, tracking, baseFamily, 26, 34, FontWeight.SemiBold, tracking = -0.01),
        headlineSmall = headingStyle(heroFamily, scale, localeList, lineFactor, tracking, baseFamily, 22, 30, FontWeight.SemiBold, tracking = -0.01),
        titleLarge = textStyle(scale, lineFactor, tracking, baseFamily, localeList, 19, 26, FontWeight.SemiBold, tracking = -0.005),
        titleMedium = textStyle(scale, lineFactor, tracking, baseFamily, localeList, 15, 22, FontWeight.SemiBold),
        titleSmall = textStyle(scale, lineFactor, tracking, baseFamily, localeList, 13, 20, FontWeight.SemiBold),
        bodyLarge = textStyle(scale, lineFactor, tracking, baseFamily, localeList, 15, 23, FontWeight.Normal),
        bodyMedium = textStyle(scale, lineFactor, tracking, baseFamily, localeList, 14, 20, FontWeight.Normal),
        bodySmall = textStyle(scale, lineFactor, tracking, baseFamily, localeList, 12, 17, FontWeight.Normal),
        labelLarge = textStyle(scale, lineFactor, tracking, baseFamily, localeList, 14, 20, FontWeight.Medium),
        labelMedium = textStyle(scale, lineFactor, tracking, baseFamily, localeList, 12, 16, FontWeight.Medium, tracking = 0.01),
        labelSmall = textStyle(scale, lineFactor, tracking, baseFamily, localeList, 11, 15, FontWeight.Medium, tracking = 0.02),
    )
}

/**
 * Size scales by scale alone, line height by scale times lineFactor, and letter spacing is role
 * plus global tracking in em. For example, titleLarge at scale 1.0, lineFactor 1.1 and global
 * tracking 0.01 gives 19sp, a 28.6sp line and 0.005em.
 */
private fun textStyle(
    scale: Float,
    lineFactor: Float,
    trackingEm: Double,
    family: FontFamily,
    localeList: LocaleList?,
    sizeSp: Int,
    lineHeightSp: Int,
    weight: FontWeight,
    tracking: Double = 0.0,
) = TextStyle(
    fontFamily = family,
    fontWeight = weight,
    fontSize = (sizeSp * scale).sp,
    lineHeight = (lineHeightSp * scale * lineFactor).sp,
    letterSpacing = (tracking + trackingEm).em,
    localeList = localeList,
)

/**
 * Without a hero family it delegates to textStyle with every argument. With one, it ignores
 * weight, family, lineFactor and both tracking values. It uses SemiBold, 0.86 of the scaled size,
 * an unfactored line height and -0.03em. For example, displayLarge at scale 1.0 gives 44.72sp on a
 * 60sp line.
 */
private fun headingStyle(
    heroFamily: FontFamily?,
    scale: Float,
    localeList: LocaleList?,
    lineFactor: Float,
    trackingEm: Double,
    family: FontFamily,
    sizeSp: Int,
    lineHeightSp: Int,
    weight: FontWeight,
    tracking: Double,
): TextStyle =
    if (heroFamily == null) {
        textStyle(scale, lineFactor, trackingEm, family, localeList, sizeSp, lineHeightSp, weight, tracking)
    } else {
        TextStyle(
            fontFamily = heroFamily,
            fontWeight = FontWeight.SemiBold,
            fontSize = (sizeSp * scale * 0.86f).sp,
            lineHeight = (lineHeightSp * scale).sp,
            letterSpacing = (-0.03).em,
            localeList = localeList,
        )
    }

/**
 * Composable because SYSTEM reads isSystemInDarkTheme, which follows the platform setting during
 * composition.
 */
@Composable
fun resolveDark(mode: ThemeMode): Boolean = when (mode) {
    ThemeMode.SYSTEM -> isSystemInDarkTheme()
    ThemeMode.LIGHT -> false
    ThemeMode.DARK -> true
}

/**
 * Compose root theme.
 *
 * `typographyScale` scales every text style; `locale` selects the platform
 * CJK face (see [allavelTypography]); `website` switches to the website
 * colors, shapes and fonts; `accent` recolors the theme unless
 * `highContrast` is on. `highContrast` and `reducedMotion` are exposed
 * through LocalA11y.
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
    // Typography is rebuilt only when one of its four inputs changes, which avoids repeated font
    // lookups on recomposition.
    val typography =
        remember(typographyScale, locale, font, website) { allavelTypography(typographyScale, locale, font, website) }
    // Accent personalization; high contrast keeps the authored colors.
    val brand = if (!highContrast && !AccentPalette.isDefault(accent)) AccentPalette.parse(accent) else null
    // brand is a key, so switching accents or clearing one rebuilds the extended colors.
    val extended =
        remember(dark, brand, highContrast, website) {
            // High contrast is checked before website mode, so it wins when both are on.
            val base = when {
                highContrast && dark -> HighContrast.darkExtended
                highContrast -> HighContrast.lightExtended
                website && dark -> WebsiteStyle.darkExtended
                website -> WebsiteStyle.lightExtended
                dark -> DarkExtended
                else -> LightExtended
            }
            // If AccentPalette.extended returns null for this brand, the unaccented base is kept.
            if (brand != null) AccentPalette.extended(brand, dark, base) ?: base else base
        }
    // Keyed on extended rather than on brand, because an accent change already produces new
    // extended colors.
    val scheme =
        remember(dark, extended, highContrast, website) {
            // Same precedence as the extended colors, so the scheme and extended colors always
            // come from the same palette.
            val baseScheme = when {
                highContrast && dark -> HighContrast.dark
                highContrast -> HighContrast.light
                website && dark -> WebsiteStyle.dark
                website -> WebsiteStyle.light
                dark -> DarkScheme
                else -> LightScheme
            }
            // With an accent, the scheme is derived from the base scheme and the already accented
            // extended colors.
            if (brand != null) AccentPalette.scheme(baseScheme, extended) else baseScheme
        }
    // Provided outside MaterialTheme so that content and MaterialTheme.extended see the chosen
    // extended colors and accessibility flags.
    CompositionLocalProvider(
        LocalExtendedColors provides extended,
        LocalA11y provides A11y(highContrast = highContrast, reducedMotion = reducedMotion),
    ) {
        // Website mode swaps in its own shape scale in place of AllavelShapes.
        MaterialTheme(
            colorScheme = scheme,
            typography = typography,
            shapes = if (website) WebsiteStyle.shapes else AllavelShapes,
        ) {
            // Scrollbars themed from onSurface: 24 dp minimal height, 8 dp
            // thick, 4 dp radius, 0.16 alpha unhovered / 0.38 alpha hovered,
            // 250 ms hover duration.
            val onSurface = MaterialTheme.colorScheme.onSurface
            // Keyed on onSurface, so a theme or accent change rebuilds the scrollbar colors.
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
            // Keyboard focus indication: the current indication (or a
            // ripple) gains a focus ring in the primary color.
            val ring = MaterialTheme.colorScheme.primary
            // This reads the indication provided at this point. If it is not an
            // IndicationNodeFactory, a ripple takes its place under the focus ring.
            val baseIndication = LocalIndication.current
            // A new FocusRingIndication is created only when the base indication or the ring color
            // changes.
            val indication = remember(baseIndication, ring) {
                FocusRingIndication(
                    (baseIndication as? IndicationNodeFactory) ?: ripple(),
                    ring,
                )
            }
            // This provider must sit inside MaterialTheme because the scrollbar and ring colors
            // are read from MaterialTheme.colorScheme.
            CompositionLocalProvider(
                LocalScrollbarStyle provides scrollbar,
                LocalIndication provides indication,
            ) { content() }
        }
    }
}
