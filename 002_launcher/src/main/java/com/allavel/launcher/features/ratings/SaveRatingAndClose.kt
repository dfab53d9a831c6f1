/*
 * Saves the rating under authorization, then shows a saved notice, passes the returned summary to
 * onChanged and dismisses.
 */
package com.allavel.launcher.features.ratings

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.allavel.launcher.core.AppServices
import com.allavel.launcher.i18n.UiText

private suspend fun saveRatingAndClose(
    services: AppServices,
    onChanged: (RatingSummary?) -> Unit,
    onDismiss: () -> Unit,
    client: RatingsClient,
    target: RatingTarget,
    selected: InstalledCopy?,
    stars: MutableIntState,
    tip: MutableState<String>,
) {
    // If this throws, none of the following notice, callback or dismissal steps run.
    val saved = services.allavel.authorized { saveRating(client, target, selected, stars, tip, it) }
    services.notifier.info(UiText.of(RatingsStrings.saved))
    onChanged(saved.summary)
    onDismiss()
}
