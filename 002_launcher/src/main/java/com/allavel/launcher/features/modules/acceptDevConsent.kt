package com.allavel.launcher.features.modules

import com.allavel.launcher.core.AppServices
import com.allavel.launcher.i18n.toUiText
import java.util.concurrent.CancellationException

/**
 * Accepts a pending development consent request. Any failure raised while
 * performing the requested operation is surfaced as an error notification;
 * cancellation is passed through.
 */
internal suspend fun acceptDevConsent(r: DevConsentRequest, s: AppServices) {
    // The catch order matters: cancellation is matched before Throwable, so a cancelled coroutine
    // is not shown as an error.
    try {
        r.onAccept()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        s.notifier.error(e.toUiText())
    }
}
