/*
 * Sends a tip report through the client under a given access token.
 */
package com.allavel.launcher.features.ratings

import androidx.compose.runtime.MutableState

// Reports a tip with the entered reason.
internal class ReportRatingLambda(
	private val client: RatingsClient,
	private val tip: RatingTip,
	private val reason: MutableState<String>,
) : suspend (String) -> Unit {
	override suspend fun invoke(accessToken: String) {
		// The reason is read at call time, so the latest entered text is sent.
		client.report(accessToken, tip.id, reason.value)
	}
}
