/*
 * Screen state for a skin lookup: a loading flag, the candidate found and any error text.
 */
package com.allavel.launcher.features.skins

import com.allavel.launcher.i18n.UiText

data class SkinSourceState(
    val loading: Boolean = false,
    val candidate: SkinCandidate? = null,
    val error: UiText? = null,
)
