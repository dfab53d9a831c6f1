/*
 * Reports a tip by id, sending the reason state's current text.
 */
package com.allavel.launcher.features.ratings

import androidx.compose.runtime.MutableState

private suspend fun reportRating(client: RatingsClient, tip: RatingTip, reason: MutableState<String>, it: String) = client.report(it, tip.id, reason.value)
