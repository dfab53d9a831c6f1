package com.allavel.launcher.features.hosting.cloud

import com.allavel.launcher.i18n.Tr

/**
 * Wording shown when the cloud service fails.
 */
object CloudErrorStrings {

    /** Main sentence: the whole service is unavailable, not one server. */
    val unavailable = Tr(
        "Skyvale Cloud is temporarily unavailable. Please try again in a few minutes.",
        "Skyvale Cloud no está disponible temporalmente. Vuelve a intentarlo en unos minutos.",
    )

    /** Label of the button that shows the diagnostics. */
    val details = Tr("Details", "Detalles")

    /** Same button once the details are showing. */
    val hideDetails = Tr("Hide details", "Ocultar detalles")

    /** Diagnostic line: error code and HTTP status. */
    val detailLine = Tr("Code: %s · HTTP status: %s", "Código: %s · Estado HTTP: %s")

    /** Countdown until the next retry, in seconds. */
    val retryIn = Tr("Retry in %d s", "Reintentar en %d s")
}
