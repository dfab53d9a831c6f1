package com.allavel.launcher.features.skins

import kotlinx.coroutines.CoroutineScope

/**
 * Ignores the scope; a null from SkinPng.decode is returned unchanged.
 */
private class TextureDecode(private val bytes: ByteArray) : suspend (CoroutineScope) -> SkinPixels? {
    override suspend fun invoke(scope: CoroutineScope): SkinPixels? =
        SkinPng.decode(bytes)
}
