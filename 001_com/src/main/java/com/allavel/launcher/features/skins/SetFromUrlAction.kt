package com.allavel.launcher.features.skins

import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.UserFacingException

internal class SetFromUrlAction(
    private val url: String,
    private val service: SkinsService,
    private val accountId: String,
    private val variant: SkinVariant,
) : suspend () -> SkinProfile {
    override suspend fun invoke(): SkinProfile {
        // A rejected URL throws here, before authorized is called, so no request is made for it.
        val clean = SkinsService.validSkinUrl(url)
            ?: throw UserFacingException(UiText.of(SkinsStrings.invalidUrl))
        // Only the checked URL is passed on, never the raw input.
        return service.authorized(accountId, SetFromUrlSkin(service, variant, clean))
    }
}
