/*
 * Immutable snapshot combining an optional party state, an optional error and busy keys.
 */
package com.allavel.launcher.features.friends

import com.allavel.launcher.i18n.UiText

data class PartyUiState(
    val state: PartyState? = null,
    val error: UiText? = null,
    val busy: Set<String> = emptySet(),
)
