/*
 * Holds the English and Spanish texts for the web engine setup assistant that comes before window
 * sign-in: the setup explanation, the download and resume prompts, progress, failure, restart and
 * unsupported notices. Each entry passes English first and Spanish second, and an entry's `%s`
 * placeholders stand in the same order in both languages.
 */
package com.allavel.launcher.features.accounts

import com.allavel.launcher.i18n.Tr

/** Los textos del asistente del motor web, previos al login con la ventana. */
object WebEngineStrings {
    val setupVerified = Tr(
        "The download is checked (size and SHA-512) before it is installed, and it resumes if interrupted.",
        "La descarga se comprueba (tamaño y SHA-512) antes de instalarse y se reanuda si se interrumpe.",
    )

    val download = Tr("Download", "Descargar")

    /** Cuánto estaba ya bajado y el total. */
    val resumeDownload = Tr("Resume download (%s of %s)", "Reanudar la descarga (%s de %s)")

    /**
     * Takes two `%s` values, the amount downloaded so far and then the total, like
     * `resumeDownload`.
     */
    val downloading = Tr("Downloading the web engine… %s of %s", "Descargando el motor web… %s de %s")

    val extracting = Tr("Installing the web engine…", "Instalando el motor web…")

    val starting = Tr("Starting the web engine…", "Iniciando el motor web…")

    /**
     * Takes one `%s`, which sits after the colon in both languages.
     */
    val failed = Tr("The web engine could not be set up: %s", "No se pudo preparar el motor web: %s")

    val restartRequired =
        Tr("The web engine is installed. Restart the launcher to use it.",
            "El motor web está instalado. Reinicia el launcher para usarlo.")

    val unsupported =
        Tr(
            "The sign-in window is not available on this computer. Use a code instead.",
            "La ventana de inicio de sesión no está disponible en este ordenador. Usa un código en su lugar.",
        )
}
