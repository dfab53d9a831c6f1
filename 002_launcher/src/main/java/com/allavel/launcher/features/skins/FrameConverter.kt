package com.allavel.launcher.features.skins

import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.jetbrains.skia.ColorAlphaType
import org.jetbrains.skia.ColorType
import org.jetbrains.skia.Image
import org.jetbrains.skia.ImageInfo

/**
 * Convierte el [SkinFrame] ARGB del rasterizador en un [Image] Skia con alpha no premultiplicado,
 * reutilizando el frame y el buffer de bytes intermedio mientras el tamaño no cambie.
 */
class FrameConverter {
    private var frame: SkinFrame? = null
    private var bytes = ByteArray(0)

    fun frame(width: Int, height: Int): SkinFrame {
        val existing = frame
        // The same frame and pixel array come back for every call of equal size.
        if (existing != null && existing.width == width && existing.height == height) return existing
        return SkinFrame(width, height).also { frame = it }
    }

    fun image(frame: SkinFrame): Image {
        // Four bytes per pixel, e.g. 64×64 needs 16384 bytes.
        val needed = frame.width * frame.height * 4
        if (bytes.size != needed) bytes = ByteArray(needed)
        // Little-endian ints store each ARGB value as bytes B, G, R, A, which is the BGRA_8888
        // layout.
        ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asIntBuffer().put(frame.argb)
        return Image.makeRaster(
            imageInfo = ImageInfo(frame.width, frame.height, ColorType.BGRA_8888, ColorAlphaType.UNPREMUL),
            bytes = bytes,
            rowBytes = frame.width * 4,
        )
    }
}
