package com.allavel.launcher.features.playtime

import java.time.LocalDate

/** Agregados de tiempo de juego listos para pintar. */
data class PlaytimeStats(
    val today: Long,
    val days: List<Pair<LocalDate, Long>>,   // últimos 7 días
    val weeks: List<Pair<LocalDate, Long>>,  // últimas 8 semanas
    val servers: List<ServerTime>             // tiempo por servidor
)
