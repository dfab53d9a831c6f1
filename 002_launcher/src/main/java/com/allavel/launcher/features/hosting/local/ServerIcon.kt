/*
 * Installs or deletes a server's 64x64 PNG icon: install rejects oversized input, decodes the
 * first image, crops and scales it, then writes a temporary file that is renamed over the icon.
 */
package com.allavel.launcher.features.hosting.local

import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import javax.imageio.ImageIO

internal object ServerIcon {
    const val FILE = "server-icon.png"
    private const val MAX_SOURCE_BYTES = 20L * 1024 * 1024

    /** Crops the source to a centred square, scales it to 64x64 and moves it into place atomically. */
    fun install(serverDir: Path, source: Path) {
        // Checked before decoding, so huge files are never read.
        require(Files.size(source) <= MAX_SOURCE_BYTES) { "Image is larger than 20 MB" }
        val image = ImageIO.createImageInputStream(source.toFile()).use { input ->
            val readers = ImageIO.getImageReaders(input)
            require(readers.hasNext()) { "Not an image" }
            val reader = readers.next()
            reader.input = input
            // Dimensions come from the header before pixels are decoded; the Long product avoids
            // Int overflow.
            require(reader.getWidth(0).toLong() * reader.getHeight(0) <= 6000L * 6000L) { "Image is too large" }
            reader.read(0).also { reader.dispose() }
        }
        val side = minOf(image.width, image.height)
        // For 100x60, side is 60 and the crop starts at x 20, y 0.
        val square = image.getSubimage((image.width - side) / 2, (image.height - side) / 2, side, side)
        val out = BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB)
        val g = out.createGraphics()
        g.setRenderingHint(
            RenderingHints.KEY_INTERPOLATION,
            if (side < 64) RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR
            else RenderingHints.VALUE_INTERPOLATION_BICUBIC,
        )
        g.drawImage(square, 0, 0, 64, 64, null)
        g.dispose()
        val tmp = serverDir.resolve("$FILE.tmp")
        ImageIO.write(out, "png", tmp.toFile())
        // Readers see either the old icon or the complete new one, never a partial file.
        Files.move(tmp, serverDir.resolve(FILE), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    }

    fun remove(serverDir: Path) {
        Files.deleteIfExists(serverDir.resolve(FILE))
    }
}
