package com.allavel.launcher.features.skins

import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.UserFacingException

/**
 * Applique un skin depuis une URL. Validée localement avant tout appel réseau.
 */
suspend fun SkinsService.setFromUrl(
    url: String,
    accountId: String,
    variant: SkinVariant,
): SkinProfile {
    // An invalid URL fails here with a user-facing message, before any account authorization or
    // network call.
    val validated = SkinsService.validSkinUrl(url)
        ?: throw UserFacingException(UiText.of(SkinsStrings.InvalidUrl))
    return authorized(accountId) { ctx ->
        api.setSkinFromUrl(ctx, variant, validated)
    }
}
