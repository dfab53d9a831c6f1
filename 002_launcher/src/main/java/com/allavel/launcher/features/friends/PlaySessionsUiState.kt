/*
 * Immutable state holding a play-session list, an optional error and a set of busy strings.
 */
package com.allavel.launcher.features.friends

/**
 * By default the sessions are null, distinct from an empty list, and error and busy are empty.
 */
data class PlaySessionsUiState(
    val sessions: List<com.allavel.launcher.features.friends.PlaySession>? = null,
    val error: com.allavel.launcher.i18n.UiText? = null,
    val busy: Set<String> = emptySet(),
)
