/*
 * Serializable wrapper holding a version number, default 1, and ArtEntry values keyed by string,
 * default empty.
 */
package com.allavel.launcher.features.library

import kotlinx.serialization.Serializable

@Serializable
data class ArtFile(
    val version: Int = 1,
    val instances: Map<String, ArtEntry> = emptyMap(),
)
