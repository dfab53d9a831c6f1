/*
 * Bundles a MyRating with its RatingSummary into one kotlinx-serializable value.
 */
package com.allavel.launcher.features.ratings

import kotlinx.serialization.Serializable

@Serializable
data class RatingSaved(
  val rating: MyRating,
  val summary: RatingSummary,
)
