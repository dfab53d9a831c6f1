package com.allavel.launcher.features.home

import kotlinx.serialization.Serializable

/** The serialized last places, one entry per instance. */
@Serializable
data class LastPlacesFile(
    val version: Int = 1,
    val instances: Map<String, LastPlaceEntry> = emptyMap(),
)
