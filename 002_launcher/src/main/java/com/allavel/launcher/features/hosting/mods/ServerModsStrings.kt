/*
 * Holds every English and Spanish text for the server mods and plugins screens as Tr values, with
 * English as the first argument and Spanish as the second. Comment lines split the texts by area:
 * tabs and installs, updates, mod sides, running-server gating, refusals, copying from an
 * instance, modpacks, and servers without mods. The object keeps no state beyond these values. In
 * each text with placeholders, both languages use the same slots in the same order, so one
 * argument list fits either language.
 */
package com.allavel.launcher.features.hosting.mods

import com.allavel.launcher.i18n.Tr

/** User-facing texts of the server mods and plugins screens, each one
 *  bilingual through [Tr]. */
object ServerModsStrings {

    val tab = Tr("Mods & plugins", "Mods y plugins")
    /**
     * Plural in Spanish because it labels the list tab. [installed] has the same English word but
     * singular Spanish, so the two values cannot be swapped.
     */
    val installedTab = Tr("Installed", "Instalados")

    val browseTab = Tr("Browse", "Explorar")
    val toolsTab = Tr("From an instance", "Desde una instancia")

    val search = Tr("Search server mods", "Buscar mods de servidor")
    val install = Tr("Install", "Instalar")
    val installed = Tr("Installed", "Instalado")
    val installing = Tr("Installing…", "Instalando…")

    /**
     * Two %s slots, filled in order. Both languages keep that order, so callers pass the same
     * arguments whatever the language.
     */
    val installingInto = Tr(
        "Installing %s on %s",
        "Instalando %s en %s",
    )

    val installDone = Tr(
        "%s installed on %s.",
        "%s instalado en %s.",
    )

    /**
     * The third slot is %d, so under printf-style formatting it needs a whole number, not text.
     * [installDone] has the same first two slots without the count.
     */
    val installDoneDeps = Tr(
        "%s installed on %s with %d dependencies.",
        "%s instalado en %s con %d dependencias.",
    )

    val none = Tr(
        "No mods yet. Find server mods in Browse or copy them from an instance.",
        "Aún no hay mods. Busca mods de servidor en Explorar o cópialos desde una instancia.",
    )

    /**
     * The two %s slots are joined by a single space, so their arguments read as one phrase.
     */
    val noResults = Tr(
        "No server mods found for %s %s.",
        "No se encontraron mods de servidor para %s %s.",
    )

    val reading = Tr("Reading the server's mods…", "Leyendo los mods del servidor…")
    val disabled = Tr("Disabled", "Desactivado")

    /**
     * Although the property is called remove, the label promises a move to the trash, and
     * [removed] confirms it. Keep both wordings in step.
     */
    val remove = Tr("Move to trash", "Mover a la papelera")

    val removed = Tr(
        "%s moved to the trash.",
        "%s se movió a la papelera.",
    )

    // Updates.

    val checkUpdates = Tr("Check for updates", "Buscar actualizaciones")
    val checking = Tr("Checking…", "Comprobando…")
    /**
     * The word "identified" limits the claim to mods the check could match.
     */
    val noUpdates = Tr(
        "All identified mods are up to date.",
        "Todos los mods identificados están actualizados.",
    )

    /**
     * Ends with a colon and no period, so more text is expected to follow it.
     */
    val updatesFailed = Tr(
        "Couldn't check %s for updates:",
        "No se pudieron buscar actualizaciones en %s:",
    )

    val update = Tr(
        "Update to %s",
        "Actualizar a %s",
    )

    val updated = Tr(
        "%s updated.",
        "%s actualizado.",
    )

    val changelog = Tr("Changelog", "Cambios")

    // Sides.

    val clientOnlyBadge = Tr("Client-only", "Solo cliente")

    /**
     * Writes "mod(s)" with one %d count instead of separate singular and plural texts, so a single
     * value fits any count, 1 included.
     */
    val clientOnlyWarning = Tr(
        "%d mod(s) only run on the client. A server does not load them or crashes on them: disable or remove them.",
        "%d mod(s) solo funcionan en el cliente. Un servidor no los carga o falla con ellos: desactívalos o quítalos.",
    )

    val sideRequired = Tr("Server-side", "Lado del servidor")
    val sideOptional = Tr("Works on servers", "Funciona en servidores")
    val sideUnknown = Tr("Side not published", "Lado no publicado")

    val restartNote = Tr(
        "Mods load when the server starts. Players need the same client-side mods to join.",
        "Los mods se cargan al iniciar el servidor. Los jugadores necesitan los mismos mods de cliente para entrar.",
    )

    // Live-edit gating.

    val stopFirst = Tr(
        "Stop the server before changing its mods or plugins.",
        "Detén el servidor antes de cambiar sus mods o plugins.",
    )

    /**
     * Describes a restart while the server runs, whereas [stopFirst] asks the user to stop it
     * first. The two texts describe different handling of a running server.
     */
    val runningNote = Tr(
        "The server is running. Changes stop it, apply and start it again.",
        "El servidor está en marcha. Los cambios lo detienen, se aplican y lo vuelven a iniciar.",
    )

    val restartTitle = Tr("Restart to apply?", "¿Reiniciar para aplicar?")

    /**
     * A single %s at the start of the sentence in both languages. [restartTitle] and
     * [restartConfirm] carry the matching dialog texts.
     */
    val restartBody = Tr(
        "%s is running. The launcher stops it (players are disconnected), makes the change and starts it again.",
        "%s está en marcha. El launcher lo detiene (los jugadores se desconectan), aplica el cambio y lo vuelve a iniciar.",
    )

    val restartConfirm = Tr("Restart to apply", "Reiniciar para aplicar")

    // Refusals.

    val serverMissing = Tr(
        "This server no longer exists.",
        "Este servidor ya no existe.",
    )

    val notModded = Tr(
        "%s servers do not run mods.",
        "Los servidores %s no usan mods.",
    )

    val missing = Tr(
        "%s is no longer there.",
        "%s ya no está.",
    )

    val notForLoader = Tr(
        "%s was not installed: the downloaded jar is not a %s mod.",
        "%s no se instaló: el jar descargado no es un mod de %s.",
    )

    val clientOnlyRefused = Tr(
        "%s only runs on the client, so it was not installed on the server.",
        "%s solo funciona en el cliente, así que no se instaló en el servidor.",
    )

    /**
     * Three %s slots in the same order in both languages. Swapping the last two arguments would
     * reverse the meaning of the message.
     */
    val syncMismatch = Tr(
        "%s uses %s, but the server runs %s.",
        "%s usa %s, pero el servidor usa %s.",
    )

    // Install from an instance.

    val syncTitle = Tr("Copy mods from an instance", "Copiar mods desde una instancia")

    val syncBody = Tr(
        "Copies the instance's enabled server-side mods into the server. Client-only mods (shaders, minimaps, menus) are skipped.",
        "Copia los mods de servidor activados de la instancia al servidor. Se omiten los mods solo de cliente (shaders, minimapas, menús).",
    )

    val syncButton = Tr("Copy mods", "Copiar mods")

    val syncNone = Tr(
        "No instance uses %s %s.",
        "Ninguna instancia usa %s %s.",
    )

    /**
     * Three %d counts in fixed order: copied, client-only skipped, already present. For example,
     * 5, 2, 1 reads "Copied 5 mods (2 client-only skipped, 1 already on the server)."
     */
    val syncDone = Tr(
        "Copied %d mods (%d client-only skipped, %d already on the server).",
        "Se copiaron %d mods (%d solo de cliente omitidos, %d ya estaban en el servidor).",
    )

    // Install from a modpack.

    val packTitle = Tr(
        "Install a modpack as a server",
        "Instalar un modpack como servidor",
    )

    /**
     * A single %s slot, placed after "the matching" in English and before "correspondiente" in
     * Spanish.
     */
    val packBody = Tr(
        "Builds a new server from a modpack instance: its server-side mods, configs and the matching %s server.",
        "Crea un servidor nuevo a partir de una instancia de modpack: sus mods de servidor, configuraciones y el servidor de %s correspondiente.",
    )

    val packButton = Tr("Server pack…", "Pack de servidor…")

    val packNone = Tr(
        "Install a modpack first (Modpacks), then come back here.",
        "Instala primero un modpack (Modpacks) y vuelve aquí.",
    )

    // Servers without mods or plugins.

    val vanillaTitle = Tr("No mods or plugins", "Sin mods ni plugins")

    /**
     * Fabric, NeoForge and Paper are written into both texts, not passed in. Only the leading %s
     * varies.
     */
    val vanillaBody = Tr(
        "%s servers run neither mods nor plugins. Create a Fabric, NeoForge or Paper server to add them, or build one from a modpack.",
        "Los servidores %s no usan mods ni plugins. Crea un servidor Fabric, NeoForge o Paper para añadirlos, o crea uno desde un modpack.",
    )
}
