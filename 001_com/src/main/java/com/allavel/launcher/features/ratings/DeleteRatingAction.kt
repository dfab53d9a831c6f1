/*
 * Deletes the user's rating for the target through an authorized call, then shows a notice, clears
 * the summary and dismisses.
 */
package com.allavel.launcher.features.ratings

import com.allavel.launcher.core.AppServices
import com.allavel.launcher.i18n.UiText

internal class DeleteRatingAction(
	private val services: AppServices,
	private val onChanged: (RatingSummary?) -> Unit,
	private val onDismiss: () -> Unit,
	private val client: RatingsClient,
	private val target: RatingTarget,
) : suspend () -> Unit {
	override suspend fun invoke() {
		services.allavel.authorized(DeleteRatingLambda(client, target))
		services.notifier.info(UiText.of(RatingsStrings.deleted))
		// Passing null tells the caller no rating remains.
		onChanged(null)
		onDismiss()
	}
}
