/*
 * Holds English and Spanish texts for creating instance shortcuts and for the confirmation shown
 * before a link starts an instance. Body, created, description, confirmTitle and confirmBody each
 * contain one %s placeholder, which the caller must fill.
 */
package com.allavel.launcher.features.library

import com.allavel.launcher.i18n.Tr

/**
 * Translatable strings for instance shortcuts.
 */
internal object ShortcutStrings {
    val create = Tr("Create shortcut", "Crear acceso directo")
    val title = Tr("Create a shortcut", "Crear un acceso directo")
    val body = Tr(
        "The shortcut starts %s directly (Allavel opens if it is not running).",
        "El acceso directo inicia %s directamente (Allavel se abre si no está en marcha).",
    )
    /**
     * The three places a shortcut can be placed, each with its own label.
     */
    val desktop = Tr("Desktop", "Escritorio")
    val startMenu = Tr("Start menu", "Menú Inicio")
    val appMenu = Tr("Applications menu", "Menú de aplicaciones")
    val created = Tr("Shortcut created for %s", "Acceso directo creado para %s")
    val description = Tr("Play %s with Allavel Launcher", "Jugar a %s con Allavel Launcher")

    // Confirmation before a link starts an instance.
    val confirmTitle = Tr("Start %s?", "¿Iniciar %s?")
    /**
     * Each language's text is joined with + from two literals; the Spanish text keeps the same
     * two-part split.
     */
    val confirmBody = Tr(
        "A link wants to start %s. Start it? Only continue if you opened this link yourself: " +
            "starting runs the instance's mods.",
        "Un enlace quiere iniciar %s. ¿Iniciarlo? Continúa solo si abriste tú este enlace: " +
            "iniciarlo ejecuta los mods de la instancia.",
    )
    val startNow = Tr("Start", "Iniciar")
    /**
     * Declining the confirmation uses this text; cancel below is a separate, more general label.
     */
    val cancelLaunch = Tr("Don't start", "No iniciar")
    val cancel = Tr("Cancel", "Cancelar")
    /**
     * Text for a shortcut whose instance no longer exists.
     */
    val unknownInstance = Tr(
        "That shortcut is for an instance that no longer exists.",
        "Ese acceso directo es de una instancia que ya no existe.",
    )
}
