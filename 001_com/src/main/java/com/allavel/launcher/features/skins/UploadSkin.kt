package com.allavel.launcher.features.skins

/**
 * Uploads with the caller's token; the PNG is already a ValidSkinPng, so nothing is checked here.
 */
private class UploadSkin(
    private val service: SkinsService,
    private val variant: SkinVariant,
    private val png: ValidSkinPng,
) : suspend (String) -> SkinProfile {
    override suspend fun invoke(token: String): SkinProfile =
        service.api.uploadSkin(token, variant, png)
}
