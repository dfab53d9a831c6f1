package com.allavel.launcher.features.friends

import kotlinx.serialization.Serializable

/**
 * Serializable wrapper holding a list of [PlaySession] under the `"sessions"` key;
 * a missing key decodes to an empty list.
 */
@Serializable
data class PlaySessions(
    val sessions: List<PlaySession> = emptyList(),
)
