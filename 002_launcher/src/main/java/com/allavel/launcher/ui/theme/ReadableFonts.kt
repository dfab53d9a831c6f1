package com.allavel.launcher.ui.theme

import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.platform.SystemFont
import com.allavel.launcher.core.settings.ReadableFont
import java.util.Optional
import java.util.concurrent.ConcurrentHashMap
import org.jetbrains.skia.FontMgr
import org.jetbrains.skia.FontStyle

/** Resolves font families for the readable-font levels, from bundled or installed typefaces. */
object ReadableFonts {

    /**
     * Each list is in order of preference, and the first installed name wins. DEFAULT has no
     * entry, so family() must return before reaching getValue for it.
     */
    val candidates = mapOf(
        ReadableFont.READABLE to listOf(
            "Atkinson Hyperlegible", "Verdana", "Tahoma", "DejaVu Sans", "Noto Sans",
        ),
        ReadableFont.DYSLEXIC to listOf(
            "OpenDyslexic", "OpenDyslexic3", "Lexend", "Comic Sans MS", "Comic Neue", "Verdana", "DejaVu Sans",
        ),
    )

    /**
     * ConcurrentHashMap cannot hold null, so "nothing found" is stored as an empty Optional. A
     * miss is then cached too, and the font manager is not queried again.
     */
    private val cache = ConcurrentHashMap<ReadableFont, Optional<FontFamily>>()

    /**
     * Additional per-level tracking and line-height scale applied on top of a
     * family.
     */
    fun spacing(font: ReadableFont): Pair<Double, Float> = when (font) {
        // The pair is (tracking, line-height scale). DEFAULT is neutral: no extra tracking and a
        // 1x scale.
        ReadableFont.DEFAULT -> 0.0 to 1f
        ReadableFont.READABLE -> 0.010 to 1.12f
        ReadableFont.DYSLEXIC -> 0.035 to 1.25f
    }

    /**
     * Font family for the given level, or null when the default (system) font
     * should be used — either for [ReadableFont.DEFAULT] or when no
     * suitable font is installed.
     */
    fun family(font: ReadableFont): FontFamily? {
        if (font == ReadableFont.DEFAULT) return null
        return cache.getOrPut(font) {
            // A bundled font takes precedence over installed candidates.
            val bundled = bundled(font)
            val family = bundled ?: installed(candidates.getValue(font))
            Optional.ofNullable(family)
        }.orElse(null)
    }

    /**
     * Loads bundled OpenDyslexic (regular + bold) from JVM resources. Null
     * when the regular file isn't on the classpath — caller falls back to [installed].
     *
     * Each font's identity is prefixed with `bundled-` so it stays distinct
     * from an installed font of the same name.
     */
    private fun bundled(font: ReadableFont): FontFamily? {
        if (font != ReadableFont.DYSLEXIC) return null
        val loader = Thread.currentThread().contextClassLoader
        // The regular face decides whether the bundle is used. A missing bold file is dropped by
        // listOfNotNull, so the family keeps only the regular weight.
        val regular = loadBundled(loader, "OpenDyslexic-Regular.otf", FontWeight.Normal)
            ?: return null
        val bold = loadBundled(loader, "OpenDyslexic-Bold.otf", FontWeight.Bold)
        return androidx.compose.ui.text.font.FontFamily(
            listOfNotNull(regular, bold),
        )
    }

    /** First candidate whose name the system font manager matches exactly, as a system font family. */
    internal fun installed(names: List<String>): FontFamily? {
        // If the native font manager is unavailable, this yields null and the system default font
        // is used.
        val mgr = runCatching { FontMgr.default }.getOrNull() ?: return null
        val name = names.firstOrNull { family ->
            runCatching {
                // matchFamilyStyle may return a substitute family. Only an exact case-insensitive
                // name match counts, and a null familyName compares as false.
                mgr.matchFamilyStyle(family, FontStyle.NORMAL)
                    ?.familyName.equals(family, ignoreCase = true)
            }.getOrDefault(false)
        } ?: return null
        return androidx.compose.ui.text.font.FontFamily(
            SystemFont(name, FontWeight.Normal),
            SystemFont(name, FontWeight.Medium),
            SystemFont(name, FontWeight.SemiBold),
            SystemFont(name, FontWeight.Bold),
        )
    }

    private fun loadBundled(
        loader: ClassLoader,
        resource: String,
        weight: FontWeight,
    ): Font? {
        // Looked up under fonts/ on the classpath. use closes the stream once its bytes have been
        // read.
        val stream = loader.getResourceAsStream("fonts/$resource") ?: return null
        return stream.use {
            androidx.compose.ui.text.platform.Font(
                identity = "bundled-$resource",
                data = it.readBytes(),
                weight = weight,
            )
        }
    }
}
