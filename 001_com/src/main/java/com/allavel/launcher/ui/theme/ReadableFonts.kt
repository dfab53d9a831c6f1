package com.allavel.launcher.ui.theme

import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.platform.Font
import androidx.compose.ui.text.platform.SystemFont
import com.allavel.launcher.core.settings.ReadableFont
import java.util.concurrent.ConcurrentHashMap
import org.jetbrains.skia.FontMgr
import org.jetbrains.skia.FontStyle

object ReadableFonts {

    // Ordered fallback stack matched against installed font families.
    val candidates: Map<ReadableFont, List<String>> = mapOf(
        ReadableFont.READABLE to listOf("Atkinson Hyperlegible", "Verdana", "Tahoma", "DejaVu Sans", "Noto Sans"),
        ReadableFont.DYSLEXIC to listOf("OpenDyslexic", "OpenDyslexic3", "Lexend", "Comic Sans MS", "Comic Neue", "Verdana", "DejaVu Sans"),
    )

    // Resolved family per font, or empty when nothing was found; never invalidated.
    private val cache = ConcurrentHashMap<ReadableFont, java.util.Optional<FontFamily>>()

    /** Letter-spacing (fraction of font size) + line-height multiplier for the selected font. */
    fun spacing(font: ReadableFont): Pair<Double, Float> = when (font) {
        ReadableFont.DEFAULT -> 0.0 to 1.0f
        ReadableFont.READABLE -> 0.01 to 1.12f
        // At a 16 font size this gives 0.56 letter spacing and a line height of 20.
        ReadableFont.DYSLEXIC -> 0.035 to 1.25f
    }

    /** null for DEFAULT (Compose's own default family) or when no fallback is available for the chosen font. */
    fun family(font: ReadableFont): FontFamily? {
        if (font == ReadableFont.DEFAULT) return null
        // ConcurrentHashMap cannot hold null, so Optional lets a failed lookup be cached too.
        // Under contention the lambda may run more than once.
        val optional = cache.getOrPut(font) {
            // Bundled fonts take precedence over installed ones.
            val f = bundledFamily(font) ?: installed(candidates.getValue(font))
            java.util.Optional.ofNullable(f)
        }
        return optional.orElse(null)
    }

    // Only OpenDyslexic is bundled, loaded from the fonts/ resources.
    private fun bundledFamily(font: ReadableFont): FontFamily? {
        if (font != ReadableFont.DYSLEXIC) return null
        val loader = Thread.currentThread().contextClassLoader
        // Without the regular face nothing is bundled and lookup falls back to installed fonts.
        // The bold face is optional.
        val regular = bundledFont(loader, "OpenDyslexic-Regular.otf", FontWeight.Normal) ?: return null
        val bold = bundledFont(loader, "OpenDyslexic-Bold.otf", FontWeight.Bold)
        return FontFamily(listOfNotNull(regular, bold))
    }

    private fun bundledFont(loader: ClassLoader, file: String, weight: FontWeight): Font? {
        val stream = loader.getResourceAsStream("fonts/$file") ?: return null
        // `use` closes the resource stream once its bytes have been read.
        return stream.use { Font("bundled-$file", it.readBytes(), weight = weight) }
    }

    internal fun installed(names: List<String>): FontFamily? {
        // If the font manager is unavailable or throws, there is no installed fallback.
        val mgr = runCatching { FontMgr.default }.getOrNull() ?: return null
        val chosen = names.firstOrNull { name ->
            runCatching {
                val tf = mgr.matchFamilyStyle(name, FontStyle.NORMAL)
                // matchFamilyStyle can return a substitute family, so only an exact name match
                // (ignoring case) is accepted.
                tf != null && tf.familyName.equals(name, ignoreCase = true)
            }.getOrDefault(false)
        } ?: return null
        // All four weights are requested from the same family name.
        return FontFamily(
            SystemFont(chosen, FontWeight.Normal),
            SystemFont(chosen, FontWeight.Medium),
            SystemFont(chosen, FontWeight.SemiBold),
            SystemFont(chosen, FontWeight.Bold),
        )
    }
}
