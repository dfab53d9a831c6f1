package com.allavel.launcher.features.skins

import com.allavel.launcher.i18n.UiText

/**
 * Every field defaults to null: no account, no profile, idle, no error.
 */
data class SkinsState(
    /** Le compte dont on voit les skins. */
    val accountId: String? = null,
    val profile: SkinProfile? = null,
    val busy: SkinAction? = null,
    val error: UiText? = null,
)
