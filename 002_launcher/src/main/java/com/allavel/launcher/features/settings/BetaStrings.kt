package com.allavel.launcher.features.settings

import com.allavel.launcher.i18n.Tr

/**
 * Textos de la pestaña «Funciones beta».
 */
object BetaStrings {
    val title = Tr("Beta features", "Funciones beta")

    /**
     * SettingsCardId.BETA uses this text and the title as search keywords, so rewording either
     * changes what the settings search finds.
     */
    val hint = Tr(
        "New features that are still being tested. They may have bugs, so they stay off until you turn them on.",
        "Funciones nuevas que aún se están probando. Pueden tener errores, así que están desactivadas hasta que las actives.",
    )

    /** Funciones activadas sobre el total, p. ej. «3 / 10». */
    fun onCount(on: Int, total: Int): String = "$on / $total"

    /** Para una función que Allavel ha desactivado a distancia. */
    val remotelyOff = Tr("Turned off by Allavel for now while a problem is fixed.", "Desactivada por Allavel de momento mientras se corrige un problema.")
}
