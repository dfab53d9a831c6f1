/*
 * Deletes the target's rating under authorization, then notifies, passes a null summary and
 * dismisses.
 */
package com.allavel.launcher.features.ratings

import com.allavel.launcher.core.AppServices
import com.allavel.launcher.i18n.UiText

private suspend fun deleteRatingAndClose(
    services: AppServices,
    onChanged: (RatingSummary?) -> Unit,
    onDismiss: () -> Unit,
    client: RatingsClient,
    target: RatingTarget,
) {
    // If this throws, the notice, callback and dismissal are skipped.
    services.allavel.authorized { deleteRating(client, target, it) }
    services.notifier.info(UiText.of(RatingsStrings.deleted))
    onChanged(null)
    onDismiss()
}
