package com.allavel.launcher.features.playtime

import kotlinx.serialization.Serializable

/** Esquema en disco de las sesiones de juego. */
@Serializable
data class SessionsFile(
    val version: Int = 1,
    val sessions: List<PlaySession> = emptyList(),
    val daily: List<DayTotal> = emptyList(),
)
