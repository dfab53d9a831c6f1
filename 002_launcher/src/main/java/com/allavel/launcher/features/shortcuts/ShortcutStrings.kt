/*
 * Holds every user-facing text of the shortcut help dialog and the command palette as Tr values,
 * each built from an English string followed by its Spanish one. ShortcutKeys.helpRows pairs the
 * help entries with their key labels, while the remaining groups name palette result kinds, result
 * labels and commands.
 */
package com.allavel.launcher.features.shortcuts

import com.allavel.launcher.i18n.Tr

/**
 * Texts of the shortcut dialog and the palette.
 */
object ShortcutStrings {
    val helpTitle = Tr("Keyboard shortcuts", "Atajos de teclado")
    val helpPalette = Tr(
        "Find anything: sections, instances, worlds, settings",
        "Buscar cualquier cosa: secciones, instancias, mundos, ajustes",
    )
    val helpNewInstance = Tr("New instance", "Nueva instancia")
    val helpSettings = Tr("Open Settings", "Abrir Ajustes")
    val helpSkins = Tr("Open Skins & capes", "Abrir Skins y capas")
    /**
     * One entry covers all nine Section shortcuts, reached from both the top-row digits and the
     * number-pad digits.
     */
    val helpSections = Tr(
        "Go to the 1st … 9th section of the navigation",
        "Ir a la 1.ª … 9.ª sección de la navegación",
    )
    /**
     * Shared by two strokes: F5 with no modifier and the primary modifier plus R both resolve to
     * Refresh.
     */
    val helpRefresh = Tr("Refresh the current list", "Actualizar la lista actual")
    val helpBack = Tr("Go back", "Volver")
    /**
     * Listed against both the primary modifier plus slash and a plain F1, which both give Help.
     */
    val helpHelp = Tr("Show this list", "Mostrar esta lista")
    val helpController = Tr(
        "Controller mode: arrow keys move, Enter selects, Esc goes back. With a gamepad: D-pad or left stick, A select, B back, Start menu.",
        "Modo mando: las flechas mueven, Intro selecciona, Esc vuelve. Con un mando: cruceta o stick izquierdo, A seleccionar, B volver, Start menú.",
    )
    val close = Tr("Close", "Cerrar")

    val palettePlaceholder = Tr(
        "Search sections, instances, worlds and settings…",
        "Busca secciones, instancias, mundos y ajustes…",
    )
    /**
     * The single %s must be filled with one argument when the text is formatted.
     */
    val paletteEmpty = Tr("Nothing matches \"%s\".", "Nada coincide con \"%s\".")
    val paletteHint = Tr(
        "↑ ↓ to choose · Enter to open · Esc to close",
        "↑ ↓ para elegir · Intro para abrir · Esc para cerrar",
    )

    // What kind of thing a result is.
    val kindSection = Tr("Section", "Sección")
    val kindInstance = Tr("Instance", "Instancia")
    val kindPlay = Tr("Play", "Jugar")
    val kindWorld = Tr("World", "Mundo")
    val kindSettings = Tr("Settings", "Ajustes")
    val kindCommand = Tr("Command", "Comando")

    // Result labels; "%s" takes the name.
    val openInstance = Tr("Open %s", "Abrir %s")
    /**
     * Not merged with playWorld: the English texts are equal, but the Spanish ones differ ("Jugar
     * a %s" versus "Jugar %s").
     */
    val playInstance = Tr("Play %s", "Jugar a %s")
    val playWorld = Tr("Play %s", "Jugar %s")
    val inInstance = Tr("in %s", "en %s")
    val settingsStorage = Tr("Storage and cleanup", "Almacenamiento y limpieza")
    val settingsJava = Tr("Java runtimes", "Entornos de Java")
    val settingsCollections = Tr("Modrinth collections", "Colecciones de Modrinth")

    // Command labels.
    val commandNewInstance = Tr("New instance", "Nueva instancia")
    val commandShortcuts = Tr("Keyboard shortcuts", "Atajos de teclado")
    val commandLookupSkin = Tr("Look up a player's skin", "Buscar la skin de un jugador")
    val commandControllerMode = Tr("Switch to controller mode", "Cambiar al modo mando")
}
