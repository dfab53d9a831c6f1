package com.allavel.launcher.features.modpacks

import com.allavel.launcher.core.net.ImageCache

/** Cargador de bytes de imagen desde la caché, con la política por defecto. */
internal class ModpackImageBytes(private val imageCache: ImageCache) {
    /**
     * Lets callers use this object as a function from URL to image bytes.
     */
    suspend operator fun invoke(url: String): ByteArray = imageCache.bytes(url)
}
