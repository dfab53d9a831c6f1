/*
 * Saves a rating built from the current stars, selected installed copy and tip text.
 */
package com.allavel.launcher.features.ratings

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal suspend fun saveRating(client: RatingsClient, target: RatingTarget, selected: InstalledCopy?, stars: MutableIntState, tip: MutableState<String>, it: String) = client.save(it, target, RatingInput(stars.intValue, selected, tip.value))
