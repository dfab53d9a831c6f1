/*
 * Holds the text that the server-pack dialog, its hosting step and its background tasks display,
 * each value a Tr built from an English wording and a Spanish wording. The object has no state
 * beyond these fixed values. Texts containing %s or %d take arguments in the order their slots
 * appear, so both wordings of a pair must keep the same slots in the same order.
 */
package com.allavel.launcher.features.serverpacks

import com.allavel.launcher.i18n.Tr

/** User-facing copy of the server-pack dialog. */
object ServerPackStrings {
    // The menu entry.
    val menuItem = Tr("Server pack…", "Pack de servidor…")

    // The dialog.
    val title = Tr("Server pack", "Pack de servidor")
    /**
     * Describes the default selection: client-only mods start unticked, and the user can change
     * any choice.
     */
    val intro = Tr(
        "Builds a server with this instance's server-side mods, its loader and start scripts. Client-only mods are unticked; change any choice.",
        "Crea un servidor con los mods de servidor de esta instancia, su loader y scripts de inicio. Los mods solo de cliente están desmarcados; puedes cambiar cualquier elección.",
    )
    val loading = Tr("Checking mods…", "Comprobando mods…")
    val noMods = Tr("This instance has no mods; the pack will contain only the server.", "Esta instancia no tiene mods; el pack solo tendrá el servidor.")
    /** The side tags, by where the decision came from. */
    val reasonModrinth = Tr("Modrinth", "Modrinth")
    val reasonJar = Tr("mod file", "archivo del mod")
    val reasonKnown = Tr("known client-only", "conocido solo de cliente")
    /**
     * The %s in this string and in server fits one of the reason tags above, giving for example
     * "client-only (mod file)".
     */
    val clientOnly = Tr("client-only (%s)", "solo cliente (%s)")
    val server = Tr("server (%s)", "servidor (%s)")
    /**
     * Has no slot, unlike its two neighbours, because an unidentified mod has no source to name.
     */
    val serverUnknown = Tr("no side data: included", "sin datos de lado: incluido")
    /**
     * Takes a single %s argument, and the message says sides then come from the mod files only.
     */
    val lookupFailed = Tr("Modrinth could not be reached (%s); sides come from the mod files only.", "No se pudo contactar con Modrinth (%s); los lados se basan solo en los archivos.")
    val includeConfigs = Tr("Include configs (config, defaultconfigs)", "Incluir configuraciones (config, defaultconfigs)")
    val outputFolder = Tr("Save as a folder", "Guardar como carpeta")
    val outputZip = Tr("Save as a zip", "Guardar como zip")
    val readEula = Tr("Read the Minecraft EULA", "Leer el EULA de Minecraft")
    val eula = Tr("I agree to the Minecraft EULA", "Acepto el EULA de Minecraft")
    /**
     * Belongs with the eula checkbox above and explains what leaving that checkbox unticked means
     * for eula.txt.
     */
    val eulaNote = Tr(
        "Without this, eula.txt is not accepted and the server will ask for it on its first start.",
        "Sin esto, eula.txt no queda aceptado y el servidor lo pedirá al iniciarse por primera vez.",
    )
    val build = Tr("Build pack", "Crear pack")
    val building = Tr("Building…", "Creando…")
    val pickFolder = Tr("Choose where to create the server folder", "Elige dónde crear la carpeta del servidor")
    val saveZip = Tr("Save server pack", "Guardar pack de servidor")
    /**
     * The %s slot comes before the %d slot, so a call passes a string and then an integer. For
     * example, "pack.zip" and 12 give "Built pack.zip with 12 mods."; a non-integer in the %d slot
     * makes Java formatting throw.
     */
    val built = Tr("Built %s with %d mods.", "Se creó %s con %d mods.")
    // Host the built pack.
    val hostTitle = Tr("Host this pack", "Alojar este pack")
    val hostName = Tr("Server name", "Nombre del servidor")
    val host = Tr("Create local server", "Crear servidor local")
    /**
     * Its wording, "above", assumes the EULA checkbox sits above the hosting controls.
     */
    val hostNeedsEula = Tr("Agree to the Minecraft EULA above to host the pack.", "Acepta el EULA de Minecraft arriba para alojar el pack.")
    val openServer = Tr("Open server", "Abrir servidor")
    // Task titles.
    val taskTitle = Tr("Server pack of %s", "Pack de servidor de %s")
    val hostTaskTitle = Tr("Creating server %s", "Creando servidor %s")
    val hostingStage = Tr("Setting up the server", "Preparando el servidor")
    // Stages and errors.
    val findingServer = Tr("Finding the %s server", "Buscando el servidor de %s")
    val downloadingServer = Tr("Downloading the %s server", "Descargando el servidor de %s")
    val copyingMods = Tr("Copying mods and configs", "Copiando mods y configuraciones")
    val zipping = Tr("Writing zip", "Escribiendo zip")
    /**
     * Uses the same slot order as built: the pack name first, then the mod count.
     */
    val done = Tr("Server pack %s is ready (%d mods).", "El pack de servidor %s está listo (%d mods).")
    val hosted = Tr("Server %s was created in Hosting.", "Se creó el servidor %s en Alojamiento.")
    val loaderMismatch = Tr(
        "MCJars has no server for this exact loader version; used %s. Check that the mods still work.",
        "MCJars no tiene servidor para esta versión exacta del loader; se usó %s. Comprueba que los mods funcionan.",
    )
    /**
     * The first %s is the loader and the second %s is the Minecraft version, for example "no Forge
     * server for Minecraft 1.20.1".
     */
    val noBuild = Tr("MCJars has no %s server for Minecraft %s.", "MCJars no tiene servidor %s para Minecraft %s.")
    val noServerJar = Tr("The %s server was downloaded, but no server program was found in it.", "Se descargó el servidor %s, pero no se encontró ningún programa de servidor.")
    val folderNotEmpty = Tr("The folder %s is not empty. Choose an empty folder.", "La carpeta %s no está vacía. Elige una carpeta vacía.")
    val badVersion = Tr("Unsupported Minecraft version: %s", "Versión de Minecraft no compatible: %s")
    /**
     * Names the Settings path in the text itself, so renaming that setting means changing both
     * wordings here.
     */
    val betaOff = Tr("Turn on \"Server packs\" in Settings › Beta features first.", "Activa primero \"Packs de servidor\" en Ajustes › Funciones beta.")
}
