/*
 * Holds the remaining settings-screen labels as Tr values, each built from an English text
 * followed by its Spanish counterpart in that same argument order. All members are read-only vals
 * on a singleton object, so Kotlin creates them once on first access and every caller shares them.
 * The accent-color labels are grouped in a map keyed by lowercase color ids. Exactly two labels,
 * dim and blur, carry format placeholders that must be filled with integers.
 */
package com.allavel.launcher.features.settings

import com.allavel.launcher.i18n.Tr

/** The remaining labels of the settings screen. */
object SettingsExtrasStrings {
    val accent = Tr("Accent color", "Color de acento")

    val customHex = Tr("Custom color (#RRGGBB)", "Color personalizado (#RRGGBB)")

    /**
     * The example #3B82F6 follows the #RRGGBB form shown in customHex: a hash followed by six hex
     * digits, two for each of red, green and blue.
     */
    val invalidHex = Tr(
        "Use six hex digits, e.g. #3B82F6",
        "Usa seis dígitos hexadecimales, p. ej. #3B82F6",
    )

    val background = Tr("Background image", "Imagen de fondo")

    val backgroundHint = Tr(
        "Shown behind the content. The image is copied into the launcher folder and scaled down.",
        "Se muestra detrás del contenido. La imagen se copia a la carpeta del launcher y se reduce.",
    )

    val chooseImage = Tr("Choose image…", "Elegir imagen…")

    val removeImage = Tr("Remove", "Quitar")

    val pickTitle = Tr("Choose a background image", "Elige una imagen de fondo")

    /**
     * This is a Java-style format pattern: %d takes an integer and %% prints a literal percent
     * sign. Formatting with 40 gives "Dimming: 40%" or "Atenuación: 40%".
     */
    val dim = Tr("Dimming: %d%%", "Atenuación: %d%%")

    /**
     * This uses the same %d placeholder but has no percent sign, so formatting with 8 gives "Blur:
     * 8" or "Desenfoque: 8".
     */
    val blur = Tr("Blur: %d", "Desenfoque: %d")

    val launchBehaviour = Tr("Launch behaviour", "Al iniciar el juego")

    val onGameStart = Tr("When the game starts", "Cuando se inicia el juego")

    val keepOpen = Tr("Keep the launcher open", "Mantener el launcher abierto")

    val minimize = Tr("Minimize the launcher", "Minimizar el launcher")

    val hideToTray = Tr(
        "Hide to the system tray (shown again when the game exits)",
        "Ocultar en la bandeja del sistema (vuelve a mostrarse al salir del juego)",
    )

    val noTray = Tr(
        "This system has no tray: the launcher is minimized instead.",
        "Este sistema no tiene bandeja: el launcher se minimiza en su lugar.",
    )

    val closeAfterLaunch = Tr(
        "Close the launcher after the game starts",
        "Cerrar el launcher cuando se inicie el juego",
    )

    /**
     * Each language's text is split across two literals joined with +, so each language still
     * yields one string. The literals must keep the space before the join, or the two sentences
     * run together.
     */
    val closeAfterLaunchHint = Tr(
        "Only when no download or install is running and no post-exit command is set. " +
            "The game keeps running; that session's playtime and Discord status are not recorded.",
        "Solo si no hay descargas ni instalaciones en curso y no hay comando al salir. " +
            "El juego sigue abierto; no se registran el tiempo de juego ni el estado de Discord de esa sesión.",
    )

    val gameWindowDefault = Tr("Default game window", "Ventana del juego predeterminada")

    val gameWindowDefaultHint = Tr(
        "Used by instances that do not set their own game window.",
        "La usan las instancias que no definen su propia ventana del juego.",
    )

    val discord = Tr("Discord", "Discord")

    val discordPresence = Tr("Show what I play in Discord", "Mostrar en Discord a qué juego")

    val discordPresenceHint = Tr(
        "Minecraft version, instance and loader, with elapsed time (needs the Discord app running)",
        "Versión de Minecraft, instancia y loader, con el tiempo transcurrido (necesita la app de Discord abierta)",
    )

    val discordServer = Tr("Show the server in Discord", "Mostrar el servidor en Discord")

    val discordServerHint = Tr(
        "Only for servers joined through the launcher",
        "Solo para servidores a los que entras desde el launcher",
    )

    val discordIdle = Tr(
        "Show \"In the launcher\" while not playing",
        "Mostrar \"En el launcher\" cuando no juego",
    )

    val discordUnavailable = Tr(
        "Not available in this build (no Discord application configured).",
        "No disponible en esta versión (no hay aplicación de Discord configurada).",
    )

    /**
     * mapOf keeps insertion order, so iterating the map lists the nine accents from green to amber
     * as written. A key that is not listed, or that differs in case, gets null from get.
     */
    val accentNames: Map<String, Tr> = mapOf(
        "green" to Tr("Green", "Verde"),
        "teal" to Tr("Teal", "Verde azulado"),
        "blue" to Tr("Blue", "Azul"),
        "indigo" to Tr("Indigo", "Índigo"),
        "violet" to Tr("Violet", "Violeta"),
        "pink" to Tr("Pink", "Rosa"),
        "red" to Tr("Red", "Rojo"),
        "orange" to Tr("Orange", "Naranja"),
        "amber" to Tr("Amber", "Ámbar"),
    )
}
