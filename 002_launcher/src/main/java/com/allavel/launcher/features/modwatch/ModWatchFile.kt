package com.allavel.launcher.features.modwatch

import kotlinx.serialization.Serializable

/** Contenedor de las vigilancias guardadas. */
@Serializable
data class ModWatchFile(
    val version: Int = 1,
    val watches: List<ModWatch> = emptyList(),
    /** Última pasada, 0 si no se ha comprobado nunca. */
    val lastRun: Long = 0,
)
