/*
 * Holds user-facing text about the launcher's profile list, with each message given in English and
 * Spanish.
 */
package com.allavel.launcher.game.official

import com.allavel.launcher.i18n.Tr

object ProfilesStrings {
    /**
     * Its single %s placeholder needs one argument when the message is formatted.
     */
    val unreadable = Tr(
        "The Minecraft Launcher's profile list (%s) could not be read, so Allavel left it unchanged. Open the Minecraft Launcher once to repair it, then try again.",
        "No se pudo leer la lista de perfiles del Minecraft Launcher (%s), así que Allavel no la ha modificado. Abre el Minecraft Launcher una vez para repararla y vuelve a intentarlo.",
    )
}
