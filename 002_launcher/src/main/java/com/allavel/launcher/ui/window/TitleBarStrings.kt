/*
 * Holds the title bar's user-facing labels and hints, each a Tr built from English text followed
 * by its Spanish wording.
 */
package com.allavel.launcher.ui.window

import com.allavel.launcher.i18n.Tr

object TitleBarStrings {
    val minimize = Tr("Minimize", "Minimizar")
    val maximize = Tr("Maximize", "Maximizar")
    val restore = Tr("Restore", "Restaurar")
    val close = Tr("Close", "Cerrar")
    val fullScreen = Tr("Full screen", "Pantalla completa")
    /**
     * Names F11 as the exit key; changing that binding means editing both languages here.
     */
    val fullScreenHint = Tr("Full screen. Press F11 to exit.", "Pantalla completa. Pulsa F11 para salir.")
    val useSystemTitleBar = Tr("Use system title bar", "Usar la barra de título del sistema")
    /**
     * Text for the useSystemTitleBar toggle that TitleBarMode.select takes.
     */
    val useSystemTitleBarHint = Tr(
        "Shows your system's title bar and window buttons instead of the launcher's. Try it if the window does not move, resize or maximize correctly.",
        "Muestra la barra de título y los botones de ventana del sistema en lugar de los del launcher. Pruébalo si la ventana no se mueve, cambia de tamaño o maximiza bien.",
    )
}
