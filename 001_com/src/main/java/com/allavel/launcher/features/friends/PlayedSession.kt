package com.allavel.launcher.features.friends

import kotlinx.serialization.Serializable

/**
 * A stretch of play at one place.
 */
@Serializable
data class PlayedSession(
    val where: String,
    val startedAt: Long,
    val durationMs: Long,
)
