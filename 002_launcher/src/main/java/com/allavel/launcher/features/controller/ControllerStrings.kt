/*
 * Holds the English and Spanish texts for controller mode, each built by passing an English string
 * and then its Spanish counterpart to Tr.
 */
package com.allavel.launcher.features.controller

import com.allavel.launcher.i18n.Tr

/**
 * As a Kotlin object, this is a single shared instance whose values are built once, on first
 * access, and read from there on.
 */
object ControllerStrings {
    val title = Tr("Controller mode", "Modo mando")
    /**
     * Both texts list the same four actions in the same order, so a change to one should be
     * mirrored in the other.
     */
    val hints = Tr("A / Enter select · B / Esc back · Start / M menu · D-pad / arrows move", "A / Intro seleccionar · B / Esc volver · Start / M menú · cruceta / flechas mover")
    val play = Tr("Play", "Jugar")
    val jumpBackIn = Tr("Jump back in", "Volver a jugar")
    val servers = Tr("Servers", "Servidores")
    val more = Tr("More", "Más")
    val playing = Tr("Playing", "Jugando")
    val noInstances = Tr("No instances yet: exit controller mode and create one in the Library.", "Aún no hay instancias: sal del modo mando y crea una en la Biblioteca.")
    val friends = Tr("Friends", "Amigos")
    val settings = Tr("All settings", "Todos los ajustes")
    /**
     * Both texts keep exactly one %s, so the same single argument fills either language.
     */
    val theme = Tr("Theme: %s", "Tema: %s")
    val themeSystem = Tr("System", "Sistema")
    val themeLight = Tr("Light", "Claro")
    val themeDark = Tr("Dark", "Oscuro")
    val exit = Tr("Exit controller mode", "Salir del modo mando")
    val menu = Tr("Menu", "Menú")
    val opensFullLauncher = Tr("Opens the normal launcher", "Abre el launcher normal")
    /**
     * Holds the same pair as title, but it is a separate value: editing one leaves the other
     * unchanged.
     */
    val settingTitle = Tr("Controller mode", "Modo mando")
    val settingHint = Tr("Large tiles for gamepads, TVs and the Steam Deck.", "Mosaicos grandes para mandos, televisores y Steam Deck.")
    val gamepadConnected = Tr("Gamepad connected", "Mando conectado")
    val gamepadNone = Tr("No gamepad detected (keyboard arrows, Enter and Esc work too)", "No se detecta ningún mando (también funcionan las flechas, Intro y Esc)")
    val gamepadUnsupported = Tr("Gamepads are not read on macOS: use the keyboard, or map the pad to keys with Steam Input.", "En macOS no se leen mandos: usa el teclado o asigna teclas al mando con Steam Input.")
    val steamDeckDetected = Tr("Steam Deck detected", "Steam Deck detectada")
    val steamDetected = Tr("Steam Big Picture / SteamOS detected", "Steam Big Picture / SteamOS detectado")
    val shortcuts = Tr("Keyboard shortcuts", "Atajos de teclado")
    val gamepadConnectedNamed = Tr("Gamepad connected: %s", "Mando conectado: %s")
    /**
     * Both texts put %s before %d, so one argument order, a text and then a count, serves both
     * languages.
     */
    val lastInput = Tr("Last input: %s (%d received)", "Última entrada: %s (%d recibidas)")
    val noInputYet = Tr("No input received yet", "Aún no se ha recibido ninguna entrada")
    val testController = Tr("Test controller", "Probar mando")
    val stopTest = Tr("Stop test", "Detener prueba")
    val testHint = Tr("Press buttons and move the left stick: what the launcher reads shows here. A selects, B goes back, Start opens the menu, the D-pad or the left stick moves.", "Pulsa botones y mueve el stick izquierdo: aquí aparece lo que lee el launcher. A selecciona, B vuelve, Start abre el menú y la cruceta o el stick izquierdo mueven.")
    /**
     * Takes one argument in its %s slot, like stick below.
     */
    val held = Tr("Held: %s", "Pulsado: %s")
    val nothingHeld = Tr("nothing", "nada")
    val stick = Tr("Left stick: %s", "Stick izquierdo: %s")
    val suggestTitle = Tr("Use controller mode?", "¿Usar el modo mando?")
    /**
     * Same dialog body as suggestPad below, with one of the two wordings used depending on what
     * was detected.
     */
    val suggestDeck = Tr("This looks like a Steam Deck. Controller mode has large tiles you can use with the gamepad.", "Parece una Steam Deck. El modo mando tiene mosaicos grandes que puedes usar con el mando.")
    val suggestPad = Tr("A gamepad is connected. Controller mode has large tiles you can use with it.", "Hay un mando conectado. El modo mando tiene mosaicos grandes que puedes usar con él.")
    val switch = Tr("Switch", "Cambiar")
    val notNow = Tr("Not now", "Ahora no")
    /**
     * Third choice next to switch and notNow, worded as a lasting opt-out rather than a one-time
     * dismissal.
     */
    val dontAsk = Tr("Don't ask again", "No volver a preguntar")
}
