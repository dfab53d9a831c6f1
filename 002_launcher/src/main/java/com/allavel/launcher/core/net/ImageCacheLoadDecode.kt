package com.allavel.launcher.core.net

/** Aplica el decodificador recibido a los bytes. */
private fun decodeBytes(
    decode: (ByteArray) -> CachedImage,
    bytes: ByteArray,
): CachedImage = decode(bytes)
