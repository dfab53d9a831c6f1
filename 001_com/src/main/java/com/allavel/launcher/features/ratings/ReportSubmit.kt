/*
 * Sends a report on one rating tip through an authorized call, then shows a notice and dismisses
 * on success, or writes localized error text on failure; the busy flag is cleared either way.
 */
package com.allavel.launcher.features.ratings

import androidx.compose.runtime.MutableState
import com.allavel.launcher.core.AppServices
import com.allavel.launcher.i18n.Language
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.toUiText
import java.util.concurrent.CancellationException

internal suspend fun submitReport(
    services: AppServices,
    onDismiss: () -> Unit,
    language: Language,
    client: RatingsClient,
    tip: RatingTip,
    reasonState: MutableState<String>,
    errorState: MutableState<String>,
    busyState: MutableState<Boolean>,
) {
    try {
        services.allavel.authorized { client.report(it, tip.id, reasonState.value) }
        services.notifier.info(UiText.of(RatingsStrings.reported))
        onDismiss()
    } catch (cause: CancellationException) {
        // Rethrown so cancelling the coroutine stops it rather than showing up as an error.
        throw cause
    } catch (cause: Throwable) {
        errorState.value = (RatingsRules.errorText(cause) ?: cause.toUiText()).resolve(language)
    } finally {
        busyState.value = false
    }
}
