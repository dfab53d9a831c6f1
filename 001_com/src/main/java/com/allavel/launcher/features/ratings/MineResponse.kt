package com.allavel.launcher.features.ratings

import kotlinx.serialization.Serializable

/**
 * A missing or null "rating" field decodes as no rating.
 */
@Serializable
private data class MineResponse(val rating: MyRating? = null)
