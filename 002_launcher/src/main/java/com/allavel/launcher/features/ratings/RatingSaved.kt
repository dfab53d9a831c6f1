package com.allavel.launcher.features.ratings

import kotlinx.serialization.Serializable

/**
 * Both property types also need serializers for this class to compile.
 */
@Serializable
data class RatingSaved(
    val rating: MyRating,
    val summary: RatingSummary,
)
