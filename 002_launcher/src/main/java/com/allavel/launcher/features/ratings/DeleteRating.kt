/*
 * Deletes the rating for a target through the ratings client.
 */
package com.allavel.launcher.features.ratings

internal suspend fun deleteRating(client: RatingsClient, target: RatingTarget, it: String) = client.delete(it, target)
