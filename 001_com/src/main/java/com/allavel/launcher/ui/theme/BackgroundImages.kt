package com.allavel.launcher.ui.theme

import androidx.compose.ui.graphics.ImageBitmap
import com.allavel.launcher.core.net.SafeImages
import com.allavel.launcher.i18n.Tr
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.UserFacingException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import kotlin.math.roundToInt
import org.jetbrains.skia.EncodedImageFormat
import org.jetbrains.skia.FilterMipmap
import org.jetbrains.skia.FilterMode
import org.jetbrains.skia.Image
import org.jetbrains.skia.MipmapMode
import org.jetbrains.skia.Rect
import org.jetbrains.skia.Surface

/**
 * Sandboxed import pipeline for the launcher background photo. The stored file is ALWAYS
 * generated here: flatten → opaque JPEG q88. The user's original is never retained.
 *
 * Ordering: size cap pre-read → read bytes → [SafeImages.isSvg] reject → content-decode via
 * `Image.makeFromEncoded` → pixel-count gate ([SafeImages.decodeSkia]) → canonical re-encode
 * into the target directory.
 */
internal object BackgroundImages {
    const val MAX_FILE_BYTES = 40L * 1024 * 1024
    const val MAX_PIXELS = 36_000_000L
    const val MAX_SIDE = 2560

    private val NAME = Regex("""background-[0-9]+\.jpg""")

    /** True only for the exact stored-name shape we generate — used to gate deletion/pruning. */
    fun isValidName(name: String?) = name != null && NAME.matches(name)

    /**
     * Validate + canonicalize [source] into [dir] as a fresh timestamp-suffixed opaque JPEG.
     * Returns the stored filename. Throws [UserFacingException] on a rejected input. Does NOT
     * delete the previous photo; use [prune] for that.
     */
    fun import(source: Path, dir: Path, now: Long = System.currentTimeMillis()): String {
        // Checking the size before reading keeps oversized files out of memory.
        if (Files.size(source) > MAX_FILE_BYTES) throw tooLarge()
        val bytes = Files.readAllBytes(source)
        // The SVG sniff runs before any decode, so an SVG with a raster extension is rejected
        // as `notAnImage`.
        if (SafeImages.isSvg(bytes)) throw UserFacingException(UiText.of(BackgroundStrings.notAnImage))
        // This probe tells undecodable bytes (notAnImage) apart from a null from decodeSkia, which
        // is then reported as tooLarge.
        val decodable = runCatching { Image.makeFromEncoded(bytes) }.getOrNull()
            ?: throw UserFacingException(UiText.of(BackgroundStrings.notAnImage))
        decodable.close()
        val decoded = SafeImages.decodeSkia(bytes, MAX_PIXELS) ?: throw tooLarge()
        val encoded = decoded.use { img ->
            val scale = minOf(1f, MAX_SIDE.toFloat() / maxOf(img.width, img.height))
            val w = (img.width * scale).roundToInt().coerceAtLeast(1)
            // A 10000×1 image scales its height to 0.256, which rounds to 0, so it is raised to 1.
            val h = (img.height * scale).roundToInt().coerceAtLeast(1)
            Surface.makeRasterN32Premul(w, h).use { surface ->
                surface.canvas.clear(0xFF000000.toInt()) // flatten: transparency→opaque
                surface.canvas.drawImageRect(
                    img,
                    Rect.makeWH(img.width.toFloat(), img.height.toFloat()),
                    Rect.makeWH(w.toFloat(), h.toFloat()),
                    FilterMipmap(FilterMode.LINEAR, MipmapMode.LINEAR),
                    null,
                    true, // strict source rect
                )
                surface.makeImageSnapshot().use { snap ->
                    snap.encodeToData(EncodedImageFormat.JPEG, 88)?.bytes
                }
            }
        } ?: throw UserFacingException(UiText.of(BackgroundStrings.notAnImage))

        Files.createDirectories(dir)
        val name = "background-$now.jpg"
        // The ".tmp" suffix fails isValidName, so prune and load ignore a partial write.
        val partial = dir.resolve("$name.tmp")
        Files.write(partial, encoded)
        val dest = dir.resolve(name)
        // Readers see either no file or a complete one. A second import in the same millisecond
        // replaces the first.
        Files.move(partial, dest, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        return name
    }

    /** Delete every managed photo except [keep]. Only names matching [isValidName] qualify. */
    fun prune(dir: Path, keep: String?) {
        if (!Files.isDirectory(dir)) return
        // The list is collected before any deletion, so the directory stream is closed first.
        val files = Files.list(dir).use { stream -> stream.toList() }
        files
            .filter { isValidName(it.fileName.toString()) && it.fileName.toString() != keep }
            .forEach { runCatching { Files.deleteIfExists(it) } }
    }

    /** Loads a stored photo for display; null for an invalid name, a missing or oversized file. */
    fun load(dir: Path, name: String?): ImageBitmap? {
        if (!isValidName(name)) return null
        // isValidName rejects null, and the name pattern has no separators, so it resolves inside
        // dir.
        val file = dir.resolve(name!!)
        if (!Files.isRegularFile(file) || Files.size(file) > MAX_FILE_BYTES) return null
        // 6_553_600 is 2560 × 2560, the largest pixel count import can write.
        return SafeImages.decode(Files.readAllBytes(file), 6_553_600L)
    }

    private fun tooLarge() = UserFacingException(
        UiText.of(BackgroundStrings.tooLarge, MAX_FILE_BYTES / (1024 * 1024), MAX_PIXELS / 1_000_000),
    )
}

/** Messages for a rejected background photo. */
internal object BackgroundStrings {
    val notAnImage = Tr("This file is not an image the launcher can read.", "Este archivo no es una imagen que el launcher pueda leer.")
    val tooLarge = Tr("The image is too large (at most %d MB and %d megapixels).", "La imagen es demasiado grande (como máximo %d MB y %d megapíxeles).")
}
