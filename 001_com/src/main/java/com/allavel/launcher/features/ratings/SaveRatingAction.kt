/*
 * Saves the user's rating through an authorized call, then announces success, passes the returned
 * summary on and dismisses.
 */
package com.allavel.launcher.features.ratings

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.allavel.launcher.core.AppServices
import com.allavel.launcher.i18n.UiText

internal class SaveRatingAction(
	private val services: AppServices,
	private val onChanged: (RatingSummary?) -> Unit,
	private val onDismiss: () -> Unit,
	private val client: RatingsClient,
	private val target: RatingTarget,
	private val selected: InstalledCopy?,
	private val stars: MutableIntState,
	private val tip: MutableState<String>,
) : suspend () -> Unit {
	/**
	 * The notice, summary update and dismissal run only after the save returns; a thrown error
	 * skips all three.
	 */
	override suspend fun invoke() {
		val saved = services.allavel.authorized(SaveRatingLambda(client, target, selected, stars, tip))
		services.notifier.info(UiText.of(RatingsStrings.saved))
		onChanged(saved.summary)
		onDismiss()
	}
}
