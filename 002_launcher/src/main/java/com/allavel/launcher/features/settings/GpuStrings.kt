package com.allavel.launcher.features.settings

import com.allavel.launcher.i18n.Tr

/**
 * Textos de la tarjeta «GPU dedicada».
 */
object GpuStrings {
    val title = Tr("Use the dedicated GPU", "Usar la GPU dedicada")

    val windowsHint = Tr(
        "Sets Windows' graphics preference to \"High performance\" for the Java the game runs with (only entries the launcher created are removed again).",
        "Pone la preferencia de gráficos de Windows en \"Alto rendimiento\" para el Java con el que se ejecuta el juego (solo se quitan las entradas que creó el launcher).",
    )

    /**
     * DRI_PRIME=1 is an environment variable name. It stays verbatim in both languages and is not
     * translated.
     */
    val linuxHint = Tr(
        "Starts the game with DRI_PRIME=1 (and the NVIDIA PRIME offload variables when the NVIDIA driver is loaded).",
        "Inicia el juego con DRI_PRIME=1 (y las variables de PRIME de NVIDIA cuando el controlador de NVIDIA está cargado).",
    )

    /** Opción de la instancia que sigue el ajuste del launcher; %s es su valor. */
    val instanceDefault = Tr("Launcher setting (%s)", "Ajuste del launcher (%s)")
    /**
     * instanceDefault takes one %s, so filling it with this text gives "Launcher setting (On)".
     */
    val on = Tr("On", "Activado")
    val off = Tr("Off", "Desactivado")
}
