/*
 * Serializable record holding a format version and string-keyed entries.
 */
package com.allavel.launcher.features.home

import kotlinx.serialization.Serializable

/**
 * Defaults let decoding omit either field.
 */
@Serializable
data class LastPlacesFile(
    val version: Int = 1,
    val instances: Map<String, LastPlaceEntry> = emptyMap()
)
