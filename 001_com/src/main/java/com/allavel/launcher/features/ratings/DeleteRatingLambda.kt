/*
 * Adapts deleting the target's rating to a function of an access token.
 */
package com.allavel.launcher.features.ratings

internal class DeleteRatingLambda(
	private val client: RatingsClient,
	private val target: RatingTarget,
) : suspend (String) -> Unit {
	override suspend fun invoke(accessToken: String) {
		client.delete(accessToken, target)
	}
}
