package com.allavel.launcher.features.friends

import kotlinx.serialization.Serializable

// One stretch of time a friend and the user spent on the same server.
@Serializable
data class PlayedSession(
    val where: String,
    val startedAt: Long,
    val durationMs: Long,
)
