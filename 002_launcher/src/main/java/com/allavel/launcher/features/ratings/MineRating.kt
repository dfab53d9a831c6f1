/*
 * Returns the client's MyRating for the target, which may be null.
 */
package com.allavel.launcher.features.ratings

private suspend fun mineRating(client: RatingsClient, target: RatingTarget, it: String): MyRating? = client.mine(it, target)
