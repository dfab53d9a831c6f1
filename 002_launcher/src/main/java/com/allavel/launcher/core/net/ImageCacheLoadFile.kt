package com.allavel.launcher.core.net

import androidx.compose.ui.graphics.ImageBitmap

import java.nio.file.Files
import java.nio.file.Path

private fun ImageCache.loadFile(
    path: Path,
    maxSize: Int?,
): ImageBitmap? {
    if (!Files.isRegularFile(path)) return null
    // Files over 64 MiB (67,108,864 bytes) are rejected before any read.
    if (Files.size(path) > 67_108_864L) return null
    val side = maxSize?.let { ImageCache.sizeStep(it) }
    // Clave por path + mtimeMillis + tamaño de paso: si el archivo cambia en disco,
    // la clave cambia y la imagen vieja deja de servirse.
    val absolutePath = path.toAbsolutePath()
    val mtimeMillis = Files.getLastModifiedTime(path).toMillis()
    // Without a size step the suffix is empty, e.g. file:/a.png:1000 versus file:/a.png:1000#256.
    val sizeKey = side?.let { "#$it" }.orEmpty()
    val key = "file:$absolutePath:$mtimeMillis$sizeKey"
    // A failed decode stores nothing, so the next call reads and decodes again.
    val cached = memory.get(key) ?: run {
        val bytes = Files.readAllBytes(path)
        SafeImages.decode(bytes, maxSide = side)?.let { CachedImage(it).also { entry -> memory.set(key, entry) } }
    }
    return cached?.bitmap
}
