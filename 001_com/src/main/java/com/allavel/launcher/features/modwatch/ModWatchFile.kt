package com.allavel.launcher.features.modwatch

import kotlinx.serialization.Serializable

/** Enveloppe sérialisée des surveillances de mods. */
@Serializable
internal data class ModWatchFile(
    val version: Int = 1,
    val watches: List<ModWatch> = emptyList(),
    val lastRun: Long = 0L,
)
