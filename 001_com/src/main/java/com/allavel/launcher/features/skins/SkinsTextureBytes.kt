package com.allavel.launcher.features.skins

import com.allavel.launcher.core.AppServices

internal class SkinsTextureBytes(
    private val services: AppServices,
) : suspend (String) -> ByteArray? {
    /**
     * Returns null without fetching when textureUrl rejects the URL.
     */
    override suspend fun invoke(url: String): ByteArray? =
        SkinsService.textureUrl(url)?.let { services.images.bytes(it) }
}
