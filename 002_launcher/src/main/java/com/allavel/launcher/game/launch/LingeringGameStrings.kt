/*
 * Holds the English and Spanish copy for the lingering-game banner as Tr pairs; the two warning
 * messages each carry one %s placeholder, while the button labels take no arguments.
 */
package com.allavel.launcher.game.launch

import com.allavel.launcher.i18n.Tr

/** Localized user-facing copy for the lingering-process warning banner. */
object LingeringGameStrings {
    /**
     * Both translations keep exactly one %s, so one format argument fits either language.
     */
    val background: Tr = Tr(
        "Minecraft (%s) is still running in the background after its window closed.",
        "Minecraft (%s) sigue ejecutándose en segundo plano después de cerrar su ventana.",
    )

    val forceClose: Tr = Tr("Force close", "Forzar cierre")

    val blocksLaunch: Tr = Tr(
        "An older Minecraft of %s is still running. Close it before starting the game again.",
        "Un Minecraft anterior de %s sigue en ejecución. Ciérralo antes de volver a iniciar el juego.",
    )

    val closeOldFirst: Tr = Tr("Close the old game first", "Cerrar primero el juego anterior")
}
