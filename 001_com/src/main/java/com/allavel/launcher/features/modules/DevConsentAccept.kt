package com.allavel.launcher.features.modules

import com.allavel.launcher.core.AppServices
import com.allavel.launcher.i18n.toUiText
import java.util.concurrent.CancellationException

/**
 * Ejecuta el callback de aceptación de la solicitud de consentimiento;
 * la cancelación se re-lanza y cualquier otro fallo se muestra como toast de error.
 */
internal suspend fun runDevConsentAccept(
    r: DevConsentRequest,
    services: AppServices,
) {
    // Rethrow cancellation first so a cancelled coroutine stops rather than surfacing as an error
    // toast.
    try { r.onAccept() } catch (c: CancellationException) { throw c } catch (t: Throwable) {
        services.notifier.error(t.toUiText())
    }
}
