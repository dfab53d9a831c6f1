package com.allavel.launcher.features.packauthor

import kotlinx.serialization.Serializable

/**
 * Versioned, serializable list of [PackSource] entries.
 */
@Serializable
data class PackSourceFile(
    val version: Int = 1,
    val sources: List<PackSource> = emptyList(),
)
