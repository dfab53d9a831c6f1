/*
 * Holds the English and Spanish texts for turning a world into a server hosted on this computer or
 * on Allavel Cloud, along with the texts for its progress, tasks, success messages and
 * push-to-cloud action. Each Tr takes the English text first and the Spanish one second. Texts
 * with %s placeholders keep the same count and order of placeholders in both languages, so one set
 * of arguments fills either one.
 */
package com.allavel.launcher.features.hosting.worldserver

import com.allavel.launcher.i18n.Tr

/**
 * Strings of the turn-a-world-into-a-server dialog.
 */
object WorldServerStrings {

    /** The action that opens the dialog. */
    val turnIntoServer = Tr("Turn into a server", "Convertir en servidor")
    /** The dialog's title. */
    val dialogTitle = Tr("Turn %s into a server", "Convertir %s en servidor")

    /** Where the server lives. */
    val whereLocal = Tr(
        "On this computer, shared through Allavel Relay",
        "En este ordenador, compartido con Allavel Relay",
    )
    /**
     * Says the address appears only once the server runs, which matches doneLocal sending the user
     * to Hosting to start it.
     */
    val whereLocalHint = Tr(
        "Friends join with the address shown once the server runs. It runs while this computer is on.",
        "Tus amigos entran con la dirección que aparece cuando el servidor arranca. Funciona mientras este ordenador esté encendido.",
    )
    val whereCloud = Tr(
        "On an Allavel Cloud server",
        "En un servidor de Allavel Cloud",
    )
    /**
     * Describes an import into a stopped server that keeps the replaced folders; pushHint says the
     * same and also names the folder, so edits to one should be checked against the other.
     */
    val whereCloudHint = Tr(
        "Imports the world, the server-side mods and configs into a stopped server. The replaced folders are kept on the server.",
        "Importa el mundo, los mods de servidor y las configuraciones en un servidor detenido. Las carpetas reemplazadas se conservan en el servidor.",
    )

    val serverName = Tr("Server name", "Nombre del servidor")
    val localServer = Tr("Server on this computer", "Servidor en este ordenador")
    val cloudServer = Tr("Allavel Cloud server", "Servidor de Allavel Cloud")
    /**
     * Quotes the menu path Hosting › Allavel Cloud (Alojamiento in Spanish), so it must follow any
     * renaming of those sections.
     */
    val noCloudServers = Tr(
        "You have no Allavel Cloud servers yet. Create one in Hosting › Allavel Cloud.",
        "Aún no tienes servidores de Allavel Cloud. Crea uno en Alojamiento › Allavel Cloud.",
    )
    /** Compares the chosen server's software with the instance's. */
    val cloudSoftware = Tr(
        "That server runs %s. Your instance is %s; use the same loader and Minecraft version.",
        "Ese servidor ejecuta %s. Tu instancia es %s; usa el mismo loader y la misma versión de Minecraft.",
    )
    /**
     * Asks for the game to be closed so the world is saved.
     */
    val stopGameFirst = Tr(
        "Close the game first, so the world is saved.",
        "Cierra el juego primero para que el mundo quede guardado.",
    )

    val start = Tr("Create server", "Crear servidor")
    val upload = Tr("Upload", "Subir")

    /**
     * The text in parentheses says the old world is kept under a dated name, and both languages
     * make that same statement.
     */
    val replaceWorld = Tr(
        "Replace the server's world (the old one is kept on the server under a dated name)",
        "Reemplazar el mundo del servidor (el anterior se conserva en el servidor con un nombre con fecha)",
    )

    /** Progress labels while the dialog works. */
    val creatingServer = Tr("Creating the server", "Creando el servidor")
    val copyingWorld = Tr("Copying the world", "Copiando el mundo")
    val uploading = Tr("Uploading to Allavel Cloud", "Subiendo a Allavel Cloud")

    /** The task titles. */
    val taskLocal = Tr("Turning %s into a server", "Convirtiendo %s en servidor")
    /**
     * Like taskLocal, it takes exactly one %s in both languages.
     */
    val taskCloud = Tr("Uploading %s to Allavel Cloud", "Subiendo %s a Allavel Cloud")

    /** The success line. */
    val doneLocal = Tr(
        "%s is ready. Start it in Hosting to get the address for friends.",
        "%s está listo. Inícialo en Alojamiento para obtener la dirección para tus amigos.",
    )
    /**
     * One %s in both languages; the text says the upload takes effect only after the server
     * restarts.
     */
    val doneCloud = Tr(
        "Uploaded to %s. Restart that server to apply.",
        "Subido a %s. Reinicia ese servidor para aplicarlo.",
    )

    /** The push-to-cloud action. */
    val pushTitle = Tr("Push %s to Allavel Cloud", "Enviar %s a Allavel Cloud")
    /**
     * Label for the push action, whose heading is pushTitle with its single %s.
     */
    val pushAction = Tr("Push to Allavel Cloud", "Enviar a Allavel Cloud")
    /**
     * Names the .allavel-import folder directly, so both languages must change together if it
     * moves.
     */
    val pushHint = Tr(
        "Imports the instance's server-side mods (client-only mods are left out) and its configs into a stopped server. The replaced folders are kept in .allavel-import on the server.",
        "Importa los mods de servidor de la instancia (sin los mods solo de cliente) y sus configuraciones en un servidor detenido. Las carpetas reemplazadas se conservan en .allavel-import en el servidor.",
    )
}
