package com.allavel.launcher

import com.allavel.launcher.i18n.Tr

/** Localized strings for the tray menu. */
internal object TrayStrings {
    val open = Tr("Open Allavel Launcher", "Abrir Allavel Launcher")
    /**
     * Both languages keep exactly one %s for the caller's argument.
     */
    val play = Tr("Play %s", "Jugar a %s")
    val quit = Tr("Quit", "Salir")
}
