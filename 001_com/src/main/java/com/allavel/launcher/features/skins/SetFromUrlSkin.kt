package com.allavel.launcher.features.skins

/**
 * Receives the access token and sends the URL already checked by SetFromUrlAction.
 */
internal class SetFromUrlSkin(
    private val service: SkinsService,
    private val variant: SkinVariant,
    private val clean: String,
) : suspend (String) -> SkinProfile {
    override suspend fun invoke(token: String): SkinProfile =
        service.api.setSkinFromUrl(token, variant, clean)
}
