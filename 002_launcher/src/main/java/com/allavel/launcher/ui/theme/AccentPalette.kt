package com.allavel.launcher.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.toArgb

/**
 * Wählbare Akzentfarbe. Der Kontrast jedes Paars wird nach der Herleitung erzwungen
 * (≥ 3.0 für den Akzent gegen den Hintergrund, ≥ 4.5 für den Text auf dem Container).
 * Geprüft wird je Modus gegen den dortigen Hintergrund.
 */
object AccentPalette {

    /** Voreinstellungen als Paare aus Name und Hex-Wert. */
    val presets: List<Pair<String, String>> = listOf(
        "green" to DEFAULT_HEX, "teal" to "#14B8A6", "blue" to "#3B82F6",
        "indigo" to "#6366F1", "violet" to "#8B5CF6", "pink" to "#EC4899",
        "red" to "#EF4444", "orange" to "#F97316", "amber" to "#F59E0B",
    )

    const val DEFAULT_HEX = "#22C55E"

    /**
     * The whole string must match: an optional '#' and exactly six digits. Three-digit or alpha
     * forms are rejected.
     */
    private val hexPattern = Regex("#?[0-9a-fA-F]{6}")

    fun parse(hex: String?): Color? {
        val match = hex?.trim()?.takeIf { it.matches(hexPattern) } ?: return null
        val rgb = match.removePrefix("#").toLong(16)
        // The OR forces full opacity, so "#22C55E" becomes 0xFF22C55E.
        return Color(0xFF000000L or rgb)
    }

    /** `#RRGGBB` — null bei ungültiger Eingabe. */
    fun normalize(hex: String?): String? = parse(hex)?.let { toHex(it) }

    /**
     * The mask drops alpha, and %06X zero-pads in upper case, so normalize matches DEFAULT_HEX
     * exactly.
     */
    fun toHex(color: Color): String = "#%06X".format(color.toArgb() and 0xFFFFFF)

    /** null oder das Standard-Grün gelten als Standard. */
    fun isDefault(hex: String?): Boolean = hex == null || normalize(hex) == DEFAULT_HEX

    /**
     * Ratio of relative luminances, from 1 to 21. Argument order does not matter.
     */
    fun contrast(a: Color, b: Color): Float {
        val la = a.luminance() + 0.05f
        val lb = b.luminance() + 0.05f
        return maxOf(la, lb) / minOf(la, lb)
    }

    /**
     * ratio is the share of b: 0 gives a, 1 gives b, and 0.82 leaves 18% of a.
     */
    private fun mix(a: Color, b: Color, ratio: Float): Color = b.copy(alpha = ratio).compositeOver(a)

    /** Mischt [color] schrittweise auf [target], bis [minContrast] gegen [background] hält (höchstens 20 Schritte). */
    private fun ensureContrast(color: Color, background: Color, target: Color, minContrast: Float): Color {
        var out = color
        var steps = 0
        // Each step keeps 88% of the current colour, so after 20 steps about 8% of the start
        // remains (0.88^20 ≈ 0.078). The loop ends there whether or not the contrast was reached.
        while (contrast(out, background) < minContrast && steps < 20) {
            out = mix(out, target, 0.12f)
            steps++
        }
        return out
    }

    /**
     * Baut accent, onAccent, Container und onContainer aus [base]; [dark] bestimmt den
     * Hintergrund, gegen den der Kontrast gewahrt wird.
     */
    fun extended(base: Color, dark: Boolean, template: ExtendedColors): ExtendedColors {
        val surface = if (dark) Color(0xFF0A0A0B) else Color(0xFFFAFAFA)
        val accent = ensureContrast(base, surface, if (dark) Color.White else Color.Black, 3.0f)
        // Ties go to white.
        val onAccent = if (contrast(Color.White, accent) >= contrast(Color(0xFF0A0A0B), accent)) {
            Color.White
        } else {
            Color(0xFF0A0A0B)
        }
        val container = if (dark) mix(accent, surface, 0.82f) else mix(accent, Color.White, 0.84f)
        val onContainer = ensureContrast(
            color = if (dark) mix(accent, Color.White, 0.45f) else mix(accent, Color.Black, 0.55f),
            background = container,
            target = if (dark) Color.White else Color.Black,
            minContrast = 4.5f,
        )
        return template.copy(
            accent = accent,
            onAccent = onAccent,
            accentContainer = container,
            onAccentContainer = onContainer,
        )
    }

    /** Setzt die tertiary-Farben des Schemas auf den Akzent. */
    fun scheme(scheme: ColorScheme, extended: ExtendedColors): ColorScheme = scheme.copy(
        tertiary = extended.accent,
        onTertiary = extended.onAccent,
        tertiaryContainer = extended.accentContainer,
        onTertiaryContainer = extended.onAccentContainer,
    )
}
