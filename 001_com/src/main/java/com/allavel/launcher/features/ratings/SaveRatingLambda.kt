/*
 * Saves a rating for the target, building its input from current stars, tip text and the chosen
 * copy.
 */
package com.allavel.launcher.features.ratings

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class SaveRatingLambda(
	private val client: RatingsClient,
	private val target: RatingTarget,
	private val selected: InstalledCopy?,
	private val stars: MutableIntState,
	private val tip: MutableState<String>,
) : suspend (String) -> RatingSaved {
	/**
	 * The states are read on invoke, so the latest edits are sent; selected may be null.
	 */
	override suspend fun invoke(accessToken: String): RatingSaved = client.save(
		token = accessToken,
		target = target,
		input = RatingInput(stars = stars.intValue, installed = selected, tip = tip.value),
	)
}
