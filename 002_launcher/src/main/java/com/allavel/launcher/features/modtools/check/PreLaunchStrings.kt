/*
 * Holds message templates for pre-launch mod checks, each giving English text and then Spanish
 * text.
 */
package com.allavel.launcher.features.modtools.check

import com.allavel.launcher.i18n.Tr

object PreLaunchStrings {
    /**
     * Takes one %s: the name of the thing that cannot be installed automatically.
     */
    val noSource = Tr(
        "%s can't be installed automatically: the mods that need it are not identified on Modrinth or CurseForge. Search for it instead.",
        "%s no se puede instalar automáticamente: los mods que lo necesitan no están identificados en Modrinth ni en CurseForge. Búscalo.",
    )
    /**
     * Takes three %s values, filled in argument order.
     */
    val jarMismatch = Tr(
        "Refused to install %s: the downloaded file does not declare the mod %s for %s.",
        "Se rechazó instalar %s: el archivo descargado no declara el mod %s para %s.",
    )
}
