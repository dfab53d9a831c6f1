package com.allavel.launcher.features.home

import androidx.compose.runtime.internal.StabilityInferred
import kotlinx.serialization.Serializable

/**
 * A record of where the player played, together with the time stamp [at].
 */
@Serializable @StabilityInferred(parameters = 0)
data class LastPlaceEntry(val place: LastPlace, val at: Long)
