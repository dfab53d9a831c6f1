/*
 * Holds the paired English and Spanish wording for the local server screens. Each entry is a Tr
 * built from the English text first and the Spanish text second. Every entry is a val on a Kotlin
 * object, so they are all created together the first time any member of LocalServerStrings is
 * used, and all callers then share them. Texts with %s or %d placeholders expect their arguments
 * in the order given in the comment above them, and both languages in each pair keep that same
 * order. The only logic is nameProblem, which maps each TunnelNames.Problem to one of the
 * name-rule texts defined just above it.
 */
package com.allavel.launcher.features.hosting.local

import com.allavel.launcher.features.hosting.tunnel.TunnelNames
import com.allavel.launcher.i18n.Tr

/** English and Spanish texts for the local server screens. */
object LocalServerStrings {

    /**
     * The tab labels are single words in both languages.
     */
    val tabOverview = Tr("Overview", "Resumen")
    val tabPlayers = Tr("Players", "Jugadores")
    val tabSettings = Tr("Settings", "Ajustes")
    val tabWorlds = Tr("Worlds", "Mundos")
    val tabPerformance = Tr("Performance", "Rendimiento")
    val tabAutomation = Tr("Automation", "Automatización")
    /**
     * The Spanish word is spelled the same as the English one, so this pair holds two identical
     * strings.
     */
    val tabSoftware = Tr("Software", "Software")

    /**
     * stopFirst is worded as a refusal of an action, while stopToChange is worded for a setting
     * that the user is trying to edit.
     */
    val stopFirst = Tr("Stop the server first.", "Detén el servidor primero.")
    val stopToChange = Tr("Stop the server to change this.", "Detén el servidor para cambiar esto.")
    /**
     * The escaped \" marks put literal quote characters around the feature name in both languages,
     * and the › between menu names is a plain Unicode character, not markup.
     */
    val betaOff = Tr(
        "Turn on \"Advanced local server tools\" in Settings › Beta features to use this.",
        "Activa \"Herramientas avanzadas de servidores locales\" en Ajustes › Funciones beta para usar esto.",
    )
    /**
     * The text is split across lines only for layout; each argument is still a single string.
     */
    val appliesAfterRestart = Tr(
        "Changes apply the next time the server starts.",
        "Los cambios se aplican la próxima vez que se inicie el servidor.",
    )
    /**
     * This is a longer form of appliesAfterRestart that also confirms the save. Both sentences sit
     * in one string.
     */
    val savedRestart = Tr("Saved. Restart the server to apply.", "Guardado. Reinicia el servidor para aplicarlo.")
    /**
     * These are short verb labels with no placeholders, so they can be used as they stand.
     */
    val add = Tr("Add", "Añadir")
    val discard = Tr("Discard", "Descartar")
    val restore = Tr("Restore", "Restaurar")
    val current = Tr("Current", "Actual")

    /** Stepper labels. "%s" is the value being changed. */
    val decrease = Tr("Decrease %s", "Reducir %s")
    /**
     * This follows the same rule as decrease: the one %s takes the name of the value. For example,
     * "view distance" gives "Increase view distance" and "Aumentar view distance".
     */
    val increase = Tr("Increase %s", "Aumentar %s")
    /**
     * The two %d placeholders take the minimum and then the maximum. With 2 and 32, the English
     * reads "2 to 32" and the Spanish reads "De 2 a 32". In Java-style formatting, passing a
     * Double for %d throws IllegalFormatConversionException, so the bounds must be whole numbers.
     */
    val range = Tr("%d to %d", "De %d a %d")

    /**
     * This is a short status phrase with no placeholder.
     */
    val shareOnlineStatus = Tr("Online for friends", "En línea para tus amigos")

    /**
     * The word relay stays in English in the Spanish text, here and in the longer help text below.
     * That help text joins its pieces with +, and each piece ends in a space so the sentences do
     * not run together. Its last placeholder is %d, so the seconds must be a whole number.
     */
    val relayUnreachableStatus = Tr("Relay unreachable", "Relay inaccesible")

    /**
     * This is a short status phrase with no placeholder, like the two above it.
     */
    val reconnectingStatus = Tr("Reconnecting", "Reconectando")

    /** "%s" is the relay domain, "%s" is the LAN address, "%d" is the seconds until the next attempt. */
    val relayUnreachableHelp = Tr(
        "The Allavel relay (%s) can't be reached, so friends can't join over the internet right now. " +
            "Check your internet connection; if it is fine, the relay may be down or not set up yet. " +
            "People on your home network can still join at %s. Trying again in %d s.",

        "No se puede llegar al relay de Allavel (%s), así que tus amigos no pueden entrar por " +
            "internet ahora mismo. Comprueba tu conexión a internet; si funciona, puede que el relay " +
            "esté caído o aún no esté preparado. Las personas de tu red de casa pueden entrar en %s. " +
            "Se volverá a intentar en %d s.",
    )

    /** "%s" is the LAN address. */
    val alsoWorks = Tr("Also works: %s", "También funciona: %s")

    /**
     * addressName, rename and renameTitle label the control and the dialog where the server's
     * address name is chosen.
     */
    val addressName = Tr("Address name", "Nombre de la dirección")
    val rename = Tr("Rename", "Cambiar nombre")
    val renameTitle = Tr("Choose your server's address", "Elige la dirección de tu servidor")
    /**
     * The 30-day figure is literal text in both languages. Nothing in this object reads it from a
     * value.
     */
    val renameBody = Tr(
        "Friends type this address in Minecraft, with no port. Names are first come, first served, " +
            "and are freed after 30 days unused.",
        "Tus amigos escriben esta dirección en Minecraft, sin puerto. Los nombres son para quien los " +
            "pide primero y se liberan tras 30 días sin uso.",
    )

    /** "%s" is the full address. */
    val renamePreview = Tr("Friends will join at %s", "Tus amigos entrarán en %s")

    /** "%s" is the name that is taken. */
    val nameTaken = Tr(
        "The name \"%s\" belongs to another server. Friends can use the address above; " +
            "pick another name with Rename.",

        "El nombre \"%s\" es de otro servidor. Tus amigos pueden usar la dirección de arriba; " +
            "elige otro nombre con Cambiar nombre.",
    )

    /** "%s" is the name the relay refused. */
    val nameRefused = Tr(
        "The relay did not accept the name \"%s\". Pick another one with Rename.",
        "El relay no aceptó el nombre \"%s\". Elige otro con Cambiar nombre.",
    )

    /**
     * Unlike nameTaken and nameRefused, this text takes no argument. Each language is one string
     * on a single line.
     */
    val nameUnsupported =
        Tr("This relay doesn't give out names; friends use the address above.", "Este relay no da nombres; tus amigos usan la dirección de arriba.")

    /**
     * autoShareHint explains this same switch. Allavel Tunnel is kept as a name in the Spanish
     * text.
     */
    val autoShare = Tr("Share automatically when the server starts", "Compartir automáticamente al iniciar el servidor")
    val autoShareHint = Tr("Connects to Allavel Tunnel every time the server starts.", "Se conecta a Allavel Tunnel cada vez que se inicia el servidor.")

    /** "%s" is the domain of the configured relay. */
    val customRelay = Tr("Using the relay %s (Settings › Hosting).", "Usando el relay %s (Ajustes › Hosting).")

    // Server-name rules, one per TunnelNames.Problem.
    val nameShort = Tr("Use at least 3 characters.", "Usa al menos 3 caracteres.")
    /**
     * The limits 3 and 32 in nameShort and nameLong are typed into the text. Nothing here reads
     * them from TunnelNames, so a change to the length rules needs a matching edit in both
     * languages.
     */
    val nameLong = Tr("Use at most 32 characters.", "Usa como máximo 32 caracteres.")
    /**
     * The range a-z is written out literally, so the text names only unaccented lowercase letters.
     */
    val nameChars = Tr("Use only letters a-z, numbers and hyphens.", "Usa solo letras a-z, números y guiones.")
    /**
     * One text covers the rule about the start and end characters and also the ban on a double
     * hyphen.
     */
    val nameEdge = Tr("Start and end with a letter or number, without \"--\".", "Empieza y termina con una letra o un número, sin \"--\".")
    /**
     * There is no placeholder, so the reserved name itself is not shown.
     */
    val nameReserved = Tr("This name is reserved. Pick another one.", "Este nombre está reservado. Elige otro.")

    /** Localised text for a name problem. */
    fun nameProblem(problem: TunnelNames.Problem): Tr = when (problem) {
        // Each branch returns one of the shared vals, so callers get the same Tr instance every
        // time for a given problem. For example, TOO_LONG returns nameLong, whose English reads
        // "Use at most 32 characters."
        TunnelNames.Problem.TOO_SHORT -> nameShort
        TunnelNames.Problem.TOO_LONG -> nameLong
        TunnelNames.Problem.CHARACTERS -> nameChars
        TunnelNames.Problem.EDGE_HYPHEN -> nameEdge
        // The when has no else branch, so adding a value to TunnelNames.Problem makes this stop
        // compiling until the new value has a text here.
        TunnelNames.Problem.RESERVED -> nameReserved
    }

    /**
     * searchLog and noMatches go together: the first is the field label and the second is the
     * empty result.
     */
    val searchLog = Tr("Search the log", "Buscar en el registro")
    val noMatches = Tr("No lines match your search.", "Ninguna línea coincide con tu búsqueda.")
    /**
     * The arrows are literal Unicode characters in the source, as are ›, …, § and × elsewhere in
     * this object.
     */
    val historyHint = Tr("↑ and ↓ go through earlier commands.", "↑ y ↓ recorren los comandos anteriores.")

    /**
     * These are labels for quick console actions. message and playerName below label the input
     * fields that go with them.
     */
    val actionSay = Tr("Say", "Decir")
    val actionSave = Tr("Save all", "Guardar todo")
    val actionWhitelist = Tr("Whitelist add", "Añadir a la lista blanca")
    val actionOp = Tr("Make operator", "Hacer operador")
    val actionKick = Tr("Kick", "Expulsar")
    /**
     * This is a field label with no placeholder.
     */
    val message = Tr("Message", "Mensaje")
    val playerName = Tr("Player name", "Nombre del jugador")

    /**
     * playerLists heads the four list names that follow.
     */
    val playerLists = Tr("Player lists", "Listas de jugadores")
    val listWhitelist = Tr("Whitelist", "Lista blanca")
    val listOps = Tr("Operators", "Operadores")
    val listBanned = Tr("Banned players", "Jugadores bloqueados")
    /**
     * This list holds addresses rather than names, which is why ipAddress is defined beside it.
     */
    val listBannedIps = Tr("Banned IPs", "IP bloqueadas")
    /**
     * listsRunning and listsStopped are two versions of one notice. Each names a different place
     * that changes go to, depending on whether the server is running.
     */
    val listsRunning = Tr("The server is running: changes are sent as console commands.", "El servidor está en marcha: los cambios se envían como comandos de consola.")
    val listsStopped = Tr("The server is stopped: changes are written to its list files.", "El servidor está detenido: los cambios se escriben en sus archivos de listas.")
    /**
     * This is the text for a list that has no entries.
     */
    val listEmpty = Tr("Nobody on this list.", "No hay nadie en esta lista.")
    val ipAddress = Tr("IP address", "Dirección IP")

    /** "%d" is the operator permission level. */
    val opLevel = Tr("Level %d", "Nivel %d")

    /** "%s" is the player name. */
    val makeOp = Tr("Make %s an operator", "Hacer operador a %s")

    /** "%s" is the player name. */
    val kickPlayer = Tr("Kick %s", "Expulsar a %s")

    /** "%s" is the player name. */
    val banPlayer = Tr("Ban %s", "Bloquear a %s")

    /** "%s" is a player name or IP. */
    val removeFromList = Tr("Remove %s", "Quitar a %s")

    /** "%s" is what the user typed. */
    val badPlayer = Tr("\"%s\" is not a valid player name or IP address.", "\"%s\" no es un nombre de jugador o una dirección IP válidos.")

    /** "%s" is the player name. */
    val unknownPlayer = Tr("No Minecraft account is called \"%s\".", "Ninguna cuenta de Minecraft se llama \"%s\".")

    /**
     * propertiesTitle heads the settings editor, and viewForm and viewRaw name its two ways of
     * showing the settings.
     */
    val propertiesTitle = Tr("Server settings", "Ajustes del servidor")
    val viewForm = Tr("Simple", "Sencillo")
    val viewRaw = Tr("Text", "Texto")
    /**
     * The unit is in parentheses inside the label itself, here and in the two distance labels
     * below.
     */
    val spawnProtection = Tr("Spawn protection (blocks)", "Protección del punto de aparición (bloques)")
    val viewDistance = Tr("View distance (chunks)", "Distancia de visión (chunks)")
    val simulationDistance = Tr("Simulation distance (chunks)", "Distancia de simulación (chunks)")
    /**
     * MOTD stays in its short form in both languages.
     */
    val motd = Tr("Message in the server list (MOTD)", "Mensaje en la lista de servidores (MOTD)")

    /** Shows that the MOTD takes Minecraft's colour codes. */
    val motdHint = Tr(
        "Up to 2 lines. Colours use § codes; the buttons below add them.",
        "Hasta 2 líneas. Los colores usan códigos §; los botones de abajo los añaden.",
    )

    /** "%s" is the colour's name. */
    val insertColor = Tr("Insert colour %s", "Insertar color %s")
    /**
     * bold and resetFormat take no colour name, unlike insertColor above.
     */
    val bold = Tr("Bold", "Negrita")
    val resetFormat = Tr("Reset format", "Quitar formato")

    /**
     * This label has no placeholder.
     */
    val preview = Tr("Preview", "Vista previa")

    /**
     * PvP stays in its short form in both languages.
     */
    val pvp = Tr("Players can hurt each other (PvP)", "Los jugadores pueden hacerse daño (PvP)")
    /**
     * onlineModeHint and onlineModeWarning below explain this switch.
     */
    val onlineMode = Tr("Online mode", "Modo en línea")

    /**
     * Mojang is named in both languages.
     */
    val onlineModeHint = Tr("Checks every player's Minecraft account with Mojang.", "Comprueba la cuenta de Minecraft de cada jugador con Mojang.")

    /** Warning about turning online mode off. */
    val onlineModeWarning = Tr(
        "With online mode off, anyone can join with any name, including yours or an operator's. " +
            "Use the whitelist, and only turn it off if you know why you need it.",

        "Sin el modo en línea, cualquiera puede entrar con cualquier nombre, incluido el tuyo o el de un " +
            "operador. Usa la lista blanca y desactívalo solo si sabes por qué lo necesitas.",
    )
    /**
     * whitelistHint points to the Players tab, whose label is tabPlayers at the top of this
     * object.
     */
    val whitelistOn = Tr("Only whitelisted players can join", "Solo pueden entrar jugadores de la lista blanca")
    val whitelistHint = Tr("Manage the list in the Players tab.", "Gestiona la lista en la pestaña Jugadores.")
    /**
     * The hint below gives the reason for this switch in both languages.
     */
    val allowFlight = Tr("Allow flying", "Permitir volar")
    val allowFlightHint = Tr("Needed by some mods and plugins; otherwise players who fly are kicked.", "Lo necesitan algunos mods y plugins; si no, se expulsa a quien vuele.")
    /**
     * The hint below describes what the mode does.
     */
    val hardcore = Tr("Hardcore", "Extremo")
    val hardcoreHint = Tr("Hardest difficulty, and players who die can only watch.", "Dificultad máxima, y quien muere solo puede mirar.")
    /**
     * The range 1024 to 65535 is literal text. The key server-port is left untranslated in
     * Spanish.
     */
    val badPort = Tr("server-port must be a number from 1024 to 65535.", "server-port debe ser un número de 1024 a 65535.")

    /**
     * The split across two lines does not change the value.
     */
    val iconTitle =
        Tr("Server icon", "Icono del servidor")

    /**
     * The size 64×64 uses the × character, and the English text is split into two pieces joined
     * with +.
     */
    val iconHint = Tr(
        "Shown next to your server in the multiplayer list. Any picture works; it is cropped to a square " +
            "and saved as 64×64.",

        "Se muestra junto a tu servidor en la lista de multijugador. Vale cualquier imagen; se recorta " +
            "en cuadrado y se guarda a 64×64.",
    )

    /**
     * The … is one Unicode ellipsis character, not three dots.
     */
    val chooseImage = Tr("Choose image…", "Elegir imagen…")

    /** "%s" is the reason the image was rejected. */
    val badIcon = Tr("This image can't be used: %s", "No se puede usar esta imagen: %s")

    /**
     * uploadWorld heads the two choices uploadZip and uploadFolder.
     */
    val uploadWorld = Tr("Upload a world", "Subir un mundo")

    val uploadZip = Tr("Upload zip", "Subir zip")
    val uploadFolder = Tr("Upload folder", "Subir carpeta")
    /**
     * This is the in-progress text for an upload.
     */
    val uploading = Tr("Uploading the world…", "Subiendo el mundo…")

    /** Shown after a world upload replaced the old world. */
    val worldUploaded = Tr(
        "World uploaded. The old world is in the launcher trash.",
        "Mundo subido. El mundo anterior está en la papelera del launcher.",
    )

    /**
     * There is no placeholder. The Spanish text sits on the same line as the English.
     */
    val noWorlds =
        Tr("No world yet. The server creates one when it first starts.", "Todavía no hay mundo. El servidor crea uno la primera vez que se inicia.")

    /**
     * This is a short badge word for the world that is in use.
     */
    val activeWorld = Tr("In use", "En uso")

    /** "%s" is the world name. */
    val backUp = Tr("Back up %s", "Hacer copia de %s")
    /**
     * This is the in-progress text. It has no placeholder, unlike backupDone.
     */
    val backingUp = Tr("Backing up…", "Haciendo la copia…")

    /** "%s" is the world. */
    val backupDone = Tr("Backup of %s done.", "Copia de %s hecha.")

    /** "%s" is the world. */
    val exportZip = Tr("Download %s as a zip", "Descargar %s como zip")

    /**
     * The … marks a step where a location is chosen.
     */
    val exportTo = Tr("Save the world zip in…", "Guardar el zip del mundo en…")
    /**
     * This is the in-progress text that goes with exportTo and exported.
     */
    val exporting = Tr("Exporting…", "Exportando…")

    /** "%s" is the file name. */
    val exported = Tr("Saved %s", "Guardado %s")

    /** "%s" is the date, "%s" is the version. */
    val backupLine = Tr("Backup %s · %s", "Copia %s · %s")
    /**
     * This has no placeholder. deleting below is the text shown while the deletion runs.
     */
    val deleteBackup = Tr("Delete backup", "Eliminar copia")

    /** Shown while a deletion is in progress. */
    val deleting = Tr("Moving to the trash…", "Moviendo a la papelera…")
    /**
     * This is the in-progress text. The confirmation texts are restoreTitle and restoreBody.
     */
    val restoring = Tr("Restoring…", "Restaurando…")

    /** Title of the restore confirmation. */
    val restoreTitle = Tr("Restore this backup?", "¿Restaurar esta copia?")

    /** Confirmation for replacing the world with an older one. "%s" is the world name. */
    val restoreBody = Tr(
        "The current %s world is replaced by the backup. It goes to the launcher trash, so you can get it back.",
        "El mundo %s actual se sustituye por la copia. Va a la papelera del launcher, así que puedes recuperarlo.",
    )

    /**
     * This button label is separate from resetTitle and resetBody below.
     */
    val resetWorld = Tr("Reset world", "Reiniciar mundo")

    /** Confirmation for moving the active world to the trash. */
    val resetTitle = Tr("Reset the world?", "¿Reiniciar el mundo?")
    /**
     * Nether and End are kept in English in the Spanish text. The English is built from two
     * pieces, and the first ends in a space.
     */
    val resetBody = Tr(
        "The world (with its Nether and End) moves to the launcher trash. The server makes a new world with " +
            "the seed and type below the next time it starts.",

        "El mundo (con su Nether y su End) va a la papelera del launcher. El servidor crea un mundo nuevo " +
            "con la semilla y el tipo de abajo la próxima vez que se inicie.",
    )

    /** Heading and explanation above the new world's seed and type. */
    val newWorldTitle = Tr("New world settings", "Ajustes del mundo nuevo")
    /**
     * This sits under newWorldTitle, along with seed and worldType.
     */
    val newWorldHint = Tr("Used only when the server creates a new world.", "Solo se usan cuando el servidor crea un mundo nuevo.")
    val seed = Tr("Seed", "Semilla")
    /**
     * This text says that an empty seed field gives a random world.
     */
    val seedHint = Tr("Empty for a random world.", "Vacía para un mundo aleatorio.")
    val worldType = Tr("World type", "Tipo de mundo")

    /**
     * These are the world type choices. typeSingleBiome below is a fifth one.
     */
    val typeNormal = Tr("Normal", "Normal")
    val typeFlat = Tr("Flat", "Plano")
    val typeLargeBiomes = Tr("Large biomes", "Biomas grandes")
    val typeAmplified = Tr("Amplified", "Amplificado")

    /**
     * This label has no placeholder.
     */
    val typeSingleBiome = Tr("Single biome", "Un solo bioma")

    /**
     * tpsUnit, mspt and tpsGraph below add the number, the unit and the history for this heading.
     */
    val tpsTitle = Tr("Ticks per second", "Ticks por segundo")

    /** Same in both languages. */
    val tpsUnit = Tr("TPS", "TPS")

    /** "%s" is the average tick time in milliseconds. */
    val mspt = Tr("%s ms per tick", "%s ms por tick")

    /**
     * This is shown before a TPS reading exists.
     */
    val tpsWaiting = Tr("Measuring…", "Midiendo…")

    /**
     * The word spark stays lowercase and untranslated in both languages, and each language is
     * built from two pieces joined with +.
     */
    val tpsUnavailable =
        Tr(
            "This server version can't report TPS. " +
                "Install spark to see it.",

            "Esta versión del servidor no puede informar de los TPS. " +
                "Instala spark para verlos.",
        )

    /** "%d" is how many readings the graph retained. */
    val tpsGraph = Tr("TPS over the last %d readings", "TPS en las últimas %d mediciones")

    /**
     * This label has no placeholder.
     */
    val uptime = Tr("Online for", "En línea desde hace")
    /**
     * The escaped \" marks quote the phrase inside both texts.
     */
    val lagWarnings = Tr("\"Can't keep up\" warnings", "Avisos de \"no puede seguir el ritmo\"")

    /**
     * This heading covers recommended, useRecommended, memoryHint and the Java flag texts below.
     */
    val memoryTitle = Tr("Memory and Java", "Memoria y Java")

    /** "%s" is the recommended memory, already formatted. */
    val recommended = Tr("Recommended: %s", "Recomendado: %s")

    /**
     * This button text has no placeholder. The amount appears in recommended.
     */
    val useRecommended = Tr("Use recommended", "Usar lo recomendado")

    /** "%s" is the amount of RAM this computer has. */
    val memoryHint =
        Tr(
            "This computer has %s. Leave enough for your system and the game.",

            "Este ordenador tiene %s. Deja suficiente para el sistema y el juego.",
        )

    /**
     * jvmDefault and jvmAikar are the two choices under this label, and each has its own hint.
     */
    val jvmFlags = Tr("Java flags", "Opciones de Java")

    /**
     * This has the plural ending in Spanish to agree with opciones.
     */
    val jvmDefault = Tr("Default", "Predeterminadas")

    /**
     * The name Aikar is kept in both languages.
     */
    val jvmAikar = Tr("Aikar's flags", "Opciones de Aikar")

    /**
     * This hint goes with jvmDefault.
     */
    val jvmDefaultHint = Tr("Java's own garbage collector settings.", "Los ajustes del recolector de basura de Java.")

    /**
     * This hint goes with jvmAikar. G1 and Paper are kept as names in both languages.
     */
    val jvmAikarHint = Tr(
        "Tuned G1 settings recommended by Paper; fewer lag spikes on most servers.",
        "Ajustes de G1 recomendados por Paper; menos tirones en la mayoría de servidores.",
    )
    /**
     * jvmExtraHint below gives an example.
     */
    val jvmExtra = Tr("Extra Java options", "Opciones de Java extra")
    /**
     * The example option is the same in both languages. The text says that memory is not set
     * through this field.
     */
    val jvmExtraHint = Tr(
        "For example -Dlog4j2.formatMsgNoLookups=true. Memory is set by the slider.",
        "Por ejemplo -Dlog4j2.formatMsgNoLookups=true. La memoria se elige con el control deslizante.",
    )

    /** "%s" is the rejected option. */
    val badJvmOption = Tr("Java option not accepted: %s", "Opción de Java no aceptada: %s")

    /**
     * This heading covers the start and stop settings below it.
     */
    val lifecycleTitle = Tr("Starting and stopping", "Inicio y parada")

    /** "%d" is the number of automatic restarts allowed within 10 minutes. */
    val autoRestartHint = Tr("Up to %d times in 10 minutes.", "Hasta %d veces en 10 minutos.")
    /**
     * This label has no placeholder.
     */
    val maxRetries = Tr("Restarts before giving up", "Reinicios antes de rendirse")
    /**
     * startWithLauncherHint below explains the switch. The product name is kept in Spanish.
     */
    val startWithLauncher = Tr("Start with the launcher", "Iniciar con el launcher")
    val startWithLauncherHint = Tr("Starts this server when Allavel Launcher opens.", "Inicia este servidor cuando se abre Allavel Launcher.")
    /**
     * stopOnQuitHint below describes what happens when this switch is off.
     */
    val stopOnQuit = Tr("Stop servers when the launcher closes", "Detener los servidores al cerrar el launcher")
    /**
     * The hint describes the Off state and says that it applies to every server. The English is
     * built from two pieces, and the first ends in a space.
     */
    val stopOnQuitHint = Tr(
        "Off: closing the window keeps the launcher in the system tray while a server runs. " +
            "Quit from the tray still stops them. Applies to every server.",

        "Desactivado: al cerrar la ventana, el launcher sigue en la bandeja del sistema mientras haya un " +
            "servidor en marcha. Salir desde la bandeja los detiene igualmente. Se aplica a todos los servidores.",
    )

    /**
     * backupsTitle heads autoBackups and its hint, everyHours, keepBackups and lastBackup.
     */
    val backupsTitle = Tr("Automatic backups", "Copias automáticas")
    val autoBackups = Tr("Back up the world while the server runs", "Copiar el mundo mientras el servidor está en marcha")
    /**
     * The text says the world is saved before the copy is made.
     */
    val autoBackupsHint = Tr("The world is saved first; players can keep playing.", "Primero se guarda el mundo; los jugadores pueden seguir jugando.")
    /**
     * These two labels take no placeholder.
     */
    val everyHours = Tr("Every how many hours", "Cada cuántas horas")
    val keepBackups = Tr("Backups to keep", "Copias que conservar")

    /** "%s" is the date of the last automatic backup. */
    val lastBackup = Tr("Last automatic backup: %s", "Última copia automática: %s")

    /**
     * restartsTitle heads the schedule switch, the two modes daily and interval, and the time
     * field.
     */
    val restartsTitle = Tr("Scheduled restarts", "Reinicios programados")
    val scheduledRestarts = Tr("Restart on a schedule", "Reiniciar según un horario")
    val scheduledRestartsHint = Tr("Keeps long-running servers fast.", "Mantiene rápidos los servidores que pasan mucho tiempo encendidos.")
    val daily = Tr("Every day", "Cada día")
    val interval = Tr("Every few hours", "Cada pocas horas")
    /**
     * timeHint below gives the 24-hour format for this field.
     */
    val restartTime = Tr("Time", "Hora")

    /**
     * The example time 04:00 is the same in both languages.
     */
    val timeHint = Tr("24-hour time, e.g. 04:00", "Formato de 24 horas, p. ej. 04:00")

    /**
     * The warning times of 10, 5 and 1 minutes are literal text in both languages.
     */
    val restartWarnings = Tr("Players are warned in chat 10, 5 and 1 minute before.", "Se avisa a los jugadores por el chat 10, 5 y 1 minuto antes.")

    /** "%s" is the time of the next restart. */
    val nextRestart = Tr("Next restart at %s", "Próximo reinicio a las %s")

    /**
     * webhookTitle heads the webhook texts that follow, from the URL field through the test
     * results and event names.
     */
    val webhookTitle = Tr("Discord notifications", "Notificaciones de Discord")
    /**
     * The menu path is written with › separators, as in betaOff.
     */
    val webhookHint = Tr(
        "Posts to a Discord channel through a webhook (channel settings › Integrations › Webhooks). " +
            "The URL is kept in your system keychain.",

        "Publica en un canal de Discord mediante un webhook (ajustes del canal › Integraciones › Webhooks). " +
            "La URL se guarda en el llavero del sistema.",
    )
    /**
     * This label has no placeholder.
     */
    val webhookUrl = Tr("Webhook URL", "URL del webhook")
    val webhookSaved = Tr("Webhook saved", "Webhook guardado")
    /**
     * Both languages show the expected address prefix, ending in a literal ellipsis.
     */
    val webhookInvalid = Tr("That is not a Discord webhook URL (https://discord.com/api/webhooks/…).", "Esa no es una URL de webhook de Discord (https://discord.com/api/webhooks/…).")
    val sendTest = Tr("Send test", "Enviar prueba")
    /**
     * webhookTestSent and webhookTestFailed are the two results for sendTest.
     */
    val webhookTestSent = Tr("Test message sent to Discord.", "Mensaje de prueba enviado a Discord.")
    val webhookTestFailed = Tr("Discord did not accept the message. Check the webhook.", "Discord no aceptó el mensaje. Revisa el webhook.")
    /**
     * These are event names with no placeholders, shown in the webhook section.
     */
    val evStarted = Tr("Server started", "Servidor iniciado")
    val evStopped = Tr("Server stopped", "Servidor detenido")
    val evCrashed = Tr("Server crashed", "El servidor se cerró por un error")
    val evJoined = Tr("Player joined", "Un jugador entró")

    /**
     * softwareTitle heads softwareHint, the change button, and the change texts below.
     */
    val softwareTitle = Tr("Server software", "Software del servidor")

    /** The warning that goes with the change. */
    val softwareHint =
        Tr(
            "Switch to another software or Minecraft version. Your worlds are backed up first; " +
                "mods, plugins and settings stay. Going back to an older version can damage worlds.",

            "Cambia a otro software o versión de Minecraft. " +
                "Antes se hace una copia de tus mundos; " +
                "los mods, plugins y ajustes se mantienen. " +
                "Volver a una versión anterior puede dañar los mundos.",
        )

    /**
     * This button is followed by changeTitle, changeBody, changing and changed.
     */
    val changeSoftware = Tr("Change software", "Cambiar software")

    /**
     * This title has no placeholder, unlike changeBody.
     */
    val changeTitle = Tr("Change the server software?", "¿Cambiar el software del servidor?")

    /** "%s" is the software, "%s" the Minecraft version. */
    val changeBody = Tr(
        "The server switches to %s %s. The worlds are backed up first. " +
            "Mods or plugins made for the old software may stop working.",

        "El servidor pasa a %s %s. Antes se hace una copia de los mundos. " +
            "Los mods o plugins del software anterior pueden dejar de funcionar.",
    )

    /**
     * This is the in-progress text between changeBody and changed.
     */
    val changing = Tr("Installing the new software…", "Instalando el software nuevo…")

    /** "%s" is the software, "%s" the Minecraft version. */
    val changed = Tr("The server now runs %s %s.", "El servidor ahora usa %s %s.")
}
