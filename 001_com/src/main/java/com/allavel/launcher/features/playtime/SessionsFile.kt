package com.allavel.launcher.features.playtime

import kotlinx.serialization.Serializable

/**
 * Serialized structure of the tracked play sessions and daily totals.
 */
@Serializable
data class SessionsFile(
    val version: Int = 1,
    val sessions: List<PlaySession> = emptyList(),
    val daily: List<DayTotal> = emptyList(),
)
