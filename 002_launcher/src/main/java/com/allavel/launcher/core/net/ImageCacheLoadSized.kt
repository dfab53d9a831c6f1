package com.allavel.launcher.core.net

private fun ImageCache.decodeSized(
    bytes: ByteArray,
    maxSize: Int?,
): CachedImage {
    // A null maxSize skips sizeStep and passes a null step to decode.
    val step = maxSize?.let { ImageCache.sizeStep(it) }
    return decode(bytes, step)
}
