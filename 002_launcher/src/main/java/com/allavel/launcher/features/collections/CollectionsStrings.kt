/*
 * Holds the fixed user-facing texts for the Modrinth collections feature, each given to Tr as an
 * English text followed by a Spanish one. The texts are grouped by screen area: account
 * connection, the token dialog, collection lists and links, then installing a collection's
 * projects into an instance and the reasons a project gets skipped. Values with %s or %d
 * placeholders need arguments in the order the placeholders appear. Both language texts of a value
 * keep the same placeholders in the same order, so one argument list fits either language.
 */
package com.allavel.launcher.features.collections

import com.allavel.launcher.i18n.Tr

/**
 * As a Kotlin object, every property here is created once, when the object is first accessed, and
 * is shared by all callers afterwards.
 */
object CollectionsStrings {
    val title = Tr("Modrinth collections", "Colecciones de Modrinth")
    val subtitle = Tr(
        "Your collections, followed projects and shared collection links",
        "Tus colecciones, proyectos seguidos y enlaces de colecciones compartidas",
    )
    val button = Tr("Collections", "Colecciones")
    val refresh = Tr("Refresh", "Actualizar")
    /**
     * Names the Settings path to the beta toggle in both languages, so a renamed settings label
     * must be changed here as well.
     */
    val betaOff = Tr(
        "Turn on \"Modrinth collections\" in Settings › Beta features first.",
        "Activa primero \"Colecciones de Modrinth\" en Ajustes › Funciones beta.",
    )

    val account = Tr("Modrinth account", "Cuenta de Modrinth")
    val notConnectedBody = Tr(
        "Connect your Modrinth account to see your collections and the projects you follow. " +
            "Public collections also open by link without an account.",
        "Conecta tu cuenta de Modrinth para ver tus colecciones y los proyectos que sigues. " +
            "Las colecciones públicas también se abren por enlace sin cuenta.",
    )
    val connect = Tr("Connect Modrinth account", "Conectar cuenta de Modrinth")
    val disconnect = Tr("Disconnect", "Desconectar")
    /**
     * Takes one %s argument, placed after the fixed prefix in both languages.
     */
    val connectedAs = Tr("Connected as %s", "Conectado como %s")
    val disconnectedNote = Tr(
        "Disconnecting removes the token from this computer. Revoke it on Modrinth's token page if you no longer need it.",
        "Al desconectar se borra el token de este equipo. Revócalo en la página de tokens de Modrinth si ya no lo necesitas.",
    )

    val tokenDialogTitle = Tr(
        "Connect with a personal access token",
        "Conectar con un token de acceso personal",
    )
    /**
     * The numbered steps are separated by \n, so the place that shows this text has to keep line
     * breaks for the list to read correctly.
     */
    val tokenDialogBody = Tr(
        "Modrinth does not let desktop apps sign in without a server of their own, so connect " +
            "with a personal access token:\n" +
            "1. Open Modrinth's token page and create a token.\n" +
            "2. Give it only these scopes: \"Read user data\" (USER_READ) and " +
            "\"Read collections\" (COLLECTION_READ).\n" +
            "3. Paste it here. It is kept in your system keychain and is only sent to Modrinth.",
        "Modrinth no permite que las apps de escritorio inicien sesión sin un servidor propio, " +
            "así que conecta con un token de acceso personal:\n" +
            "1. Abre la página de tokens de Modrinth y crea un token.\n" +
            "2. Dale solo estos permisos: \"Read user data\" (USER_READ) y " +
            "\"Read collections\" (COLLECTION_READ).\n" +
            "3. Pégalo aquí. Se guarda en el llavero del sistema y solo se envía a Modrinth.",
    )
    val openTokenPage = Tr("Open Modrinth token page", "Abrir la página de tokens de Modrinth")
    val tokenLabel = Tr("Personal access token", "Token de acceso personal")
    val connecting = Tr("Checking the token…", "Comprobando el token…")
    /**
     * Lists the allowed token characters only as text for the user, so a change to what the app
     * accepts has to be mirrored in this message.
     */
    val tokenMalformed = Tr(
        "That does not look like a Modrinth token (letters, digits, \"_\", \"-\" and \".\" only, no spaces).",
        "Eso no parece un token de Modrinth (solo letras, números, \"_\", \"-\" y \".\", sin espacios).",
    )
    val tokenRejected = Tr(
        "Modrinth did not accept this token. Check that it is complete, not expired, and has " +
            "the \"Read user data\" (USER_READ) scope.",
        "Modrinth no aceptó este token. Comprueba que esté completo, no haya caducado y tenga " +
            "el permiso \"Read user data\" (USER_READ).",
    )
    /**
     * Takes one %s for the missing scope's name, which can be the USER_READ or COLLECTION_READ
     * code mentioned in the dialog body.
     */
    val scopeMissing = Tr(
        "Your token is missing the %s scope. Create a new token with it on Modrinth's token page.",
        "A tu token le falta el permiso %s. Crea un token nuevo con él en la página de tokens de Modrinth.",
    )

    val notConnected = Tr("Connect your Modrinth account first.", "Conecta primero tu cuenta de Modrinth.")
    val publicOnly = Tr(
        "Only public collections are shown: your token has no \"Read collections\" (COLLECTION_READ) scope.",
        "Solo se muestran las colecciones públicas: tu token no tiene el permiso \"Read collections\" (COLLECTION_READ).",
    )
    val yourCollections = Tr("Your collections", "Tus colecciones")
    val followed = Tr("Followed projects", "Proyectos seguidos")

    val openLink = Tr("Open a collection link", "Abrir un enlace de colección")
    val linkLabel = Tr(
        "modrinth.com/collection/… or collection id",
        "modrinth.com/collection/… o id de colección",
    )
    val open = Tr("Open", "Abrir")

    val noCollections = Tr("You have no collections on Modrinth yet.", "Todavía no tienes colecciones en Modrinth.")
    val noFollowed = Tr("You do not follow any projects on Modrinth yet.", "Todavía no sigues ningún proyecto en Modrinth.")
    val projectCount = Tr("%d projects", "%d proyectos")
    /**
     * Shows the accepted link form with a literal <id>, which is not a placeholder and needs no
     * argument.
     */
    val notACollectionLink = Tr(
        "That is not a Modrinth collection link (https://modrinth.com/collection/<id>) or id.",
        "Eso no es un enlace de colección de Modrinth (https://modrinth.com/collection/<id>) ni un id.",
    )
    /**
     * The %s is wrapped in quotes in both languages, so the argument should be the bare id without
     * quotes of its own.
     */
    val collectionNotFound = Tr(
        "Modrinth has no public collection \"%s\". Private collections open only from your own connected account.",
        "Modrinth no tiene ninguna colección pública \"%s\". Las colecciones privadas solo se abren desde tu propia cuenta conectada.",
    )
    val statusPrivate = Tr("Private", "Privada")
    val statusUnlisted = Tr("Unlisted", "No listada")

    val installInto = Tr("Install into", "Instalar en")
    val noInstances = Tr("Create an instance first.", "Crea primero una instancia.")
    /**
     * Takes two %d, the selected count first and then the total, so 3 and 10 give "3 of 10
     * selected" or "3 de 10 seleccionados".
     */
    val selected = Tr("%d of %d selected", "%d de %d seleccionados")
    val selectAll = Tr("Select all", "Seleccionar todo")
    val selectNone = Tr("Select none", "No seleccionar nada")
    val check = Tr("Check compatibility", "Comprobar compatibilidad")
    val checking = Tr("Checking versions for %s…", "Comprobando versiones para %s…")
    val installN = Tr("Install %d", "Instalar %d")
    val readyCount = Tr("%d can be installed", "%d se pueden instalar")
    val skippedCount = Tr("%d skipped", "%d omitidos")
    val alreadyInstalled = Tr("Already installed", "Ya instalado")
    /**
     * Takes a %d count followed by a %s, so 5 and an instance called Survival give "Installing 5
     * projects into Survival".
     */
    val installing = Tr("Installing %d projects into %s", "Instalando %d proyectos en %s")
    /**
     * Counts files rather than projects, so the number passed here can differ from the one passed
     * to installing.
     */
    val installed = Tr("Installed %d files into %s", "Se instalaron %d archivos en %s")
    val openInstance = Tr("Open", "Abrir")

    val needsLoader = Tr("Mods need an instance with a mod loader.", "Los mods necesitan una instancia con un cargador de mods.")
    val datapackSkipped = Tr(
        "Data packs install into a world: use the instance's Worlds tab.",
        "Los data packs se instalan en un mundo: usa la pestaña Mundos de la instancia.",
    )
    val modpackSkipped = Tr(
        "Modpacks install as their own instance (Modpacks section).",
        "Los modpacks se instalan como instancia propia (sección Modpacks).",
    )
    /**
     * Takes the project type as its one %s, and the text quotes it.
     */
    val unsupportedType = Tr(
        "Projects of type \"%s\" cannot be installed into an instance.",
        "Los proyectos de tipo \"%s\" no se pueden instalar en una instancia.",
    )
    /**
     * Takes two %s, the Minecraft version first and then the loader, so "1.20.1" and "Fabric" give
     * "No version for Minecraft 1.20.1 with Fabric."
     */
    val noVersion = Tr(
        "No version for Minecraft %s with %s.",
        "No hay versión para Minecraft %s con %s.",
    )
    /**
     * The single %s names the dependency that lacks a compatible version.
     */
    val missingDependency = Tr(
        "Needs %s, which has no compatible version.",
        "Necesita %s, que no tiene versión compatible.",
    )
    /**
     * The single %s names another project from the same list that clashes with this one.
     */
    val incompatibleWith = Tr("Incompatible with %s from this list.", "Incompatible con %s de esta lista.")
}
