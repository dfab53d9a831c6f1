/*
 * Immutable friends state whose defaults are no overview, not loading, no error and an empty busy
 * set.
 */
package com.allavel.launcher.features.friends

import com.allavel.launcher.i18n.UiText

data class FriendsUiState(
    val overview: FriendsOverview? = null,
    val loading: Boolean = false,
    val error: UiText? = null,
    val busy: Set<String> = emptySet(),
)
