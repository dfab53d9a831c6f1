package com.allavel.launcher.core.net

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import kotlin.math.roundToInt
import org.jetbrains.skia.Data
import org.jetbrains.skia.FilterMipmap
import org.jetbrains.skia.FilterMode
import org.jetbrains.skia.Image
import org.jetbrains.skia.MipmapMode
import org.jetbrains.skia.Rect
import org.jetbrains.skia.Surface
import org.jetbrains.skia.svg.SVGDOM
import org.jetbrains.skia.svg.SVGLength
import org.jetbrains.skia.svg.SVGLengthUnit

/**
 * Decode untrusted network image bytes with a guard on their declared size.
 *
 * A small compressed PNG can declare e.g. 30000×30000 and decode to ~3.6 GB once expanded, so the
 * declared dimensions are checked and the image rejected when it exceeds the pixel budget. PNG, JPEG
 * and WebP are decoded by Skia, SVG by the Skia SVG module, and anything that fails yields `null`.
 */
object SafeImages {
    /** Largest accepted pixel count (≈64 MB of expanded RGBA). */
    const val MAX_PIXELS: Long = 16_777_216L

    /** Multiplier applied to the SVG's intrinsic size, so small source vectors stay crisp. */
    const val SVG_SCALE: Float = 2f

    /**
     * Decodes [bytes] into an [ImageBitmap], or returns `null` for an empty, corrupt, over-large or
     * unsupported image.
     *
     * A non-null [maxSide] downscales the result so its short edge is at most that size, returning
     * a small bitmap instead of a full-size one.
     */
    fun decode(bytes: ByteArray, maxPixels: Long = MAX_PIXELS, maxSide: Int? = null): ImageBitmap? =
        runCatching {
            // runCatching turns any decoding exception into null, and the early return inside use
            // still closes the image.
            Image.makeFromEncoded(bytes).use { image ->
                if (!fits(image.width, image.height, maxPixels)) return null
                // Scaling targets the short edge. For example, 4000×3000 with maxSide 300 gives
                // scale 0.1 and a 400×300 bitmap. An image whose short edge is already within
                // maxSide stays full size.
                val shortest = minOf(image.width, image.height)
                if (maxSide != null && shortest > maxSide) {
                    downscale(image, maxSide.toFloat() / shortest)
                } else {
                    image.toComposeImageBitmap()
                }
            }
        }.getOrNull()

    /** Resamples [image] by [scale] (< 1) with linear filtering, returning the small bitmap. */
    private fun downscale(image: Image, scale: Float): ImageBitmap {
        // Each edge is clamped to 1 so that a scale that rounds it to 0, such as maxSide 0, still
        // gives a valid surface size.
        val w = (image.width * scale).roundToInt().coerceAtLeast(1)
        val h = (image.height * scale).roundToInt().coerceAtLeast(1)
        return Surface.makeRasterN32Premul(w, h).use { surface ->
            surface.canvas.drawImageRect(
                image,
                Rect.makeWH(image.width.toFloat(), image.height.toFloat()),
                Rect.makeWH(w.toFloat(), h.toFloat()),
                FilterMipmap(FilterMode.LINEAR, MipmapMode.LINEAR),
                null,
                true,
            )
            surface.makeImageSnapshot().use { it.toComposeImageBitmap() }
        }
    }

    /**
     * Like [decode] but keeps the Skia [Image] for `painter` calls that need it. Caller closes it.
     * An image over the pixel budget is closed and `null` returned.
     */
    fun decodeSkia(bytes: ByteArray, maxPixels: Long = MAX_PIXELS): Image? = runCatching {
        Image.makeFromEncoded(bytes).also { image ->
            if (!fits(image.width, image.height, maxPixels)) {
                // Closed here because the non-local return skips handing the image to the caller,
                // who would otherwise own it.
                image.close()
                return null
            }
        }
    }.getOrNull()

    /** True when a declared `w`×`h` image is within the pixel budget and is well-formed. */
    fun fits(width: Int, height: Int, maxPixels: Long = MAX_PIXELS): Boolean =
        width > 0 && height > 0 && width.toLong() * height <= maxPixels

    /**
     * True when [bytes] look like an SVG document rather than a raster image. The plain SVG format is
     * text, not a container, so there is no signature to sniff — checking for an `<svg` root tag near
     * the top is the test used.
     */
    fun isSvg(bytes: ByteArray): Boolean {
        // Only the first 512 bytes are examined. An XML prolog counts only when an svg tag also
        // appears within that window.
        val head = bytes.copyOfRange(0, minOf(bytes.size, 512)).decodeToString().trimStart()
        return head.startsWith("<svg") || (head.startsWith("<?xml") && head.contains("<svg"))
    }

    /**
     * Rasterises an SVG at [scale]× its intrinsic size. Returns null for malformed or degenerate
     * documents.
     */
    fun rasterizeSvg(bytes: ByteArray, scale: Float = SVG_SCALE): ImageBitmap? = runCatching {
        val dom = SVGDOM(Data.makeFromBytes(bytes))
        val root = dom.root ?: return null
        val viewBox = root.viewBox
        // If no real width/height given, use viewBox dims as the logical size (standard SVG behaviour:
        // when only viewBox is specified, the viewport equals the viewBox). If no viewBox either,
        // fall back to 100×20.
        val intrinsicW = viewBox?.width ?: 100f
        val intrinsicH = viewBox?.height ?: 20f
        // The logical size is clamped to 1..2048. At the default scale of 2 the surface is at most
        // 4096×4096, which is exactly MAX_PIXELS.
        val w = root.width.px(intrinsicW).coerceIn(1f, 2048f)
        val h = root.height.px(intrinsicH).coerceIn(1f, 2048f)
        Surface.makeRasterN32Premul((w * scale).toInt(), (h * scale).toInt()).also { surface ->
            dom.setContainerSize(w, h)
            surface.canvas.scale(scale, scale)
            dom.render(surface.canvas)
        }.makeImageSnapshot().toComposeImageBitmap()
    }.getOrNull()

    /**
     * Percentages would resolve against an unknown container, and zero or negative lengths are
     * degenerate, so both take the fallback.
     */
    private fun SVGLength.px(fallback: Float): Float =
        if (unit == SVGLengthUnit.PERCENTAGE || value <= 0f) fallback else value
}
