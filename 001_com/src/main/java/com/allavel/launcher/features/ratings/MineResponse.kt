/*
 * Holds the user's own rating, possibly absent, decoded from JSON.
 */
package com.allavel.launcher.features.ratings

import kotlinx.serialization.Serializable

/**
 * A missing rating key decodes to null.
 */
@Serializable
internal data class MineResponse(val rating: MyRating? = null)
