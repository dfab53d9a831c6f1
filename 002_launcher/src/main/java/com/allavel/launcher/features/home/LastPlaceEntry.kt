package com.allavel.launcher.features.home

import kotlinx.serialization.Serializable

/**
 * A [LastPlace] together with the time it was recorded.
 */
@Serializable
data class LastPlaceEntry(
    val place: LastPlace,
    val at: Long,           // time the place was recorded
)
