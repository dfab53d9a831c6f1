package com.allavel.launcher.game.launch

import com.allavel.launcher.i18n.Tr

/**
 * User-facing strings for launch commands, owned by the game layer and kept as [Tr] values.
 */
internal object LaunchCommandStrings {
    /**
     * The %s takes the wrapper command. Both language strings keep exactly one %s so they format
     * with the same argument.
     */
    val wrapperNotFound =
        Tr(
            "The wrapper command \"%s\" was not found. Use a program on PATH or an absolute path (programs in the instance folder are not used).",
            "No se encontró el comando envoltorio \"%s\". Usa un programa del PATH o una ruta absoluta (no se usan programas de la carpeta de la instancia).",
        )
}
