package com.allavel.launcher.features.ratings

// Loads the signed-in user's own rating for the target.
internal class MineRatingLambda(
	private val client: RatingsClient,
	private val target: RatingTarget,
) : suspend (String) -> MyRating? {
	/**
	 * Passes the caller's token straight through; the result is not cached here.
	 */
	override suspend fun invoke(accessToken: String): MyRating? = client.mine(accessToken, target)
}
