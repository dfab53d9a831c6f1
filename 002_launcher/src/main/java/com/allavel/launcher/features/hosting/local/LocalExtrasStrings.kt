/*
 * Holds the English and Spanish texts shown by the local hosting extras, grouped by feature: sleep
 * when empty, the connection log and blocking rules, relay region, the community directory, adding
 * friends and the server list look. Every entry is a read-only val that passes two literals to Tr,
 * English first and Spanish second, and the object keeps no other state. Several texts carry %d or
 * %s placeholders, and each pair keeps the same placeholders in the same order, so one argument
 * list fits either language. When editing a text, change both halves together and keep their
 * placeholders matched.
 */
package com.allavel.launcher.features.hosting.local

import com.allavel.launcher.i18n.Tr

// Text for the local hosting extras: sleep when empty, the connection log, relay region,
// the community directory listing, adding friends and the MOTD editor.
object LocalExtrasStrings {
    // -- Sleep when empty --
    val sleepTitle = Tr("Sleep when empty", "Dormir cuando esté vacío")
    /**
     * Long texts are split with + only to keep the lines short, and each piece except the last
     * ends with a space, so the joined sentence keeps its word breaks in both languages.
     */
    val sleepHint = Tr(
        "Stops the server after this long without players. The address keeps working: " +
            "the server list shows it as sleeping, and the first player to join starts it " +
            "again (they rejoin once it is up).",
        "Detiene el servidor tras este tiempo sin jugadores. La dirección sigue " +
            "funcionando: la lista de servidores lo muestra en reposo y el primer jugador " +
            "que entra lo vuelve a arrancar (entra de nuevo cuando esté listo).",
    )
    val sleepOff = Tr("Never", "Nunca")
    /**
     * This and the hours entry each take one whole number, so 45 gives "45 minutes" and 2 gives "2
     * h". The hours pair uses the same short unit in both languages.
     */
    val sleepMinutes = Tr("%d minutes", "%d minutos")
    val sleepHours = Tr("%d h", "%d h")
    val sleepingLine = Tr("Sleeping - join to wake it up", "En reposo: entra para despertarlo")
    /**
     * The single %s comes first in both languages and is the name of what is starting, for example
     * "Lobby is starting. Rejoin in about 30 seconds."
     */
    val wakingText = Tr(
        "%s is starting. Rejoin in about 30 seconds.",
        "%s se está iniciando. Vuelve a entrar en unos 30 segundos.",
    )
    val statusSleeping = Tr("Sleeping", "En reposo")
    val wakeOnJoin = Tr("Wake up when a player joins", "Despertar cuando entre un jugador")
    val wakeNow = Tr("Wake now", "Despertar ahora")
    val sleepNow = Tr("Sleep now", "Dormir ahora")
    /**
     * This is a full-sentence variant of the same sleeping state. The line above it is a short
     * status word, and the sleeping line further up is a one-line list entry.
     */
    val sleepingNote = Tr(
        "Sleeping: the next player who joins wakes the server.",
        "En reposo: el próximo jugador que entre despertará el servidor.",
    )

    // -- Connection log --
    val tabConnections = Tr("Connections", "Conexiones")
    val insightsTitle = Tr("Connection log", "Registro de conexiones")
    val insightsHint = Tr(
        "Connections that reached this server through its tunnel, kept on this computer only. Free on every plan.",
        "Conexiones que llegaron a este servidor por su túnel; solo se guardan en este ordenador. Gratis en todos los planes.",
    )
    val insightsEmpty = Tr("No connections yet.", "Aún no hay conexiones.")
    /**
     * Three %d values come first, then one %s, and both languages keep this order. With 12, 5 and
     * 1 followed by a trailing text, it reads "12 sessions from 5 players, 1 refused, " and ends
     * with that text.
     */
    val insightsSummary = Tr(
        "%d sessions from %d players, %d refused, %s",
        "%d sesiones de %d jugadores, %d rechazadas, %s",
    )
    val countriesTitle = Tr("Countries", "Países")
    val countriesOff = Tr(
        "Show the country of each player",
        "Mostrar el país de cada jugador",
    )
    val countriesOffHint = Tr(
        "Downloads a free IP-to-country database (about 5 MB, monthly). " +
            "Player IPs never leave this computer.",
        "Descarga una base de datos gratuita de IP a país (unos 5 MB, mensual). " +
            "Las IP de los jugadores nunca salen de este ordenador.",
    )
    val countriesLoading = Tr(
        "Loading the country database…",
        "Cargando la base de datos de países…",
    )
    /**
     * The %s sits at the end of the sentence in both languages and takes the reason text as given.
     */
    val countriesFailed = Tr(
        "The country database could not be loaded: %s",
        "No se pudo cargar la base de datos de países: %s",
    )
    val clearLog = Tr("Clear log", "Borrar registro")
    val ping = Tr("Server list ping", "Ping de la lista de servidores")
    val refused = Tr("Refused", "Rechazada")
    val stillOpen = Tr("Connected now", "Conectado ahora")
    val blockIp = Tr("Block this IP", "Bloquear esta IP")
    /**
     * This entry and the unblock entry further down each take one %s, which is the rule being
     * added or removed.
     */
    val blockCountry = Tr("Block %s", "Bloquear %s")
    val rulesTitle = Tr("Blocking rules", "Reglas de bloqueo")
    /**
     * This hint separates two kinds of rule: IP and range rules that go to the relay, and country
     * rules that stay in the launcher. The two saved messages below describe the two outcomes of
     * sending the first kind.
     */
    val rulesHint = Tr(
        "Blocked IPs and ranges are also sent to Allavel Relay, whose nodes refuse " +
            "them before they reach you. Country rules are applied by this launcher.",
        "Las IP y rangos bloqueados también se envían a Allavel Relay, cuyos nodos " +
            "los rechazan antes de que te lleguen. Las reglas de países las aplica este " +
            "launcher.",
    )
    val rulesIpLabel = Tr(
        "IP or range (203.0.113.0/24)",
        "IP o rango (203.0.113.0/24)",
    )
    val rulesCountryLabel = Tr("Country code (DE)", "Código de país (DE)")
    /**
     * The escaped quotes put the rejected entry between straight double quotes, so the user sees
     * exactly what they typed, including stray spaces.
     */
    val rulesBadIp = Tr("\"%s\" is not an IP address or range.", "\"%s\" no es una dirección IP ni un rango.")
    /**
     * Unlike the IP error, this message has no placeholder and does not repeat the input back.
     */
    val rulesBadCountry = Tr(
        "Use a two-letter country code, like DE or BR.",
        "Usa un código de país de dos letras, como DE o BR.",
    )
    val rulesNoneYet = Tr("Nobody is blocked.", "No hay nadie bloqueado.")
    val rulesSynced = Tr(
        "Rules saved and sent to Allavel Relay.",
        "Reglas guardadas y enviadas a Allavel Relay.",
    )
    /**
     * This is shown instead of the synced message when the rules could only be kept locally. It
     * states the two conditions, server online and signed in, under which they reach the relay
     * later.
     */
    val rulesLocalOnly = Tr(
        "Rules saved. They reach Allavel Relay the next time the server is online while you are signed in.",
        "Reglas guardadas. Llegarán a Allavel Relay la próxima vez que el servidor esté en línea con tu sesión iniciada.",
    )
    val unblock = Tr("Unblock %s", "Desbloquear %s")

    // -- Relay region --
    val regionTitle = Tr("Relay region", "Región del relay")
    val regionAuto = Tr("Nearest (automatic)", "La más cercana (automático)")
    val regionPick = Tr("Choose region", "Elegir región")
    val regionDialog = Tr("Relay region for %s", "Región del relay para %s")
    val regionMeasuring = Tr(
        "Measuring latency from this computer…",
        "Midiendo la latencia desde este ordenador…",
    )
    val regionMs = Tr("%d ms", "%d ms")
    val regionUnreachable = Tr("unreachable", "inaccesible")
    /**
     * The %s for the region comes before the %d for milliseconds in both languages. A region named
     * North with a slowest player at 84 gives "Fairest for everyone: North (slowest player 84
     * ms)".
     */
    val regionSuggested = Tr(
        "Fairest for everyone: %s (slowest player %d ms)",
        "La más justa para todos: %s (jugador más lento %d ms)",
    )
    val regionUse = Tr("Use %s", "Usar %s")
    /**
     * The %s is the new region. The text tells the user that a connection by name survives a port
     * change.
     */
    val regionMoved = Tr(
        "Moved to %s. The address may get a new port; friends using the name don't notice.",
        "Movido a %s. La dirección puede cambiar de puerto; quien use el nombre no lo notará.",
    )
    val regionUnhealthy = Tr("down", "caída")
    val regionMapLabel = Tr(
        "Map of relay regions and their latency",
        "Mapa de las regiones del relay y su latencia",
    )

    // -- Community directory --
    val listingTitle = Tr("Community directory", "Directorio de la comunidad")
    val listingHint = Tr(
        "List this server in the public Allavel server directory, with live player counts. Off until you turn it on.",
        "Publica este servidor en el directorio público de servidores de Allavel, con jugadores en directo. Desactivado hasta que lo actives.",
    )
    val listingEdit = Tr("Directory and modpack", "Directorio y modpack")
    val listingListed = Tr("Listed in the community directory", "Publicado en el directorio de la comunidad")
    val listingTitleField = Tr("Title", "Título")
    val listingDescription = Tr("Description", "Descripción")
    /**
     * The limit of five appears only in this label text, so it has to be edited here by hand if
     * the accepted number of tags changes.
     */
    val listingTags = Tr("Tags (up to 5)", "Etiquetas (hasta 5)")
    val listingLanguage = Tr("Language (en, es, pt-BR…)", "Idioma (en, es, pt-BR…)")
    val listingPack = Tr("Advertise an Allavel pack (share code)", "Anunciar un pack de Allavel (código para compartir)")
    val listingPackHint = Tr(
        "Players who join get offered this exact pack first. Use the code of a shared instance.",
        "A los jugadores que entren se les ofrecerá primero este pack exacto. Usa el código de una instancia compartida.",
    )
    val listingNeedsAccount = Tr(
        "Sign in to Allavel and start the server once to list it or advertise a pack.",
        "Inicia sesión en Allavel e inicia el servidor una vez para publicarlo o anunciar un pack.",
    )
    val listingSaved = Tr("Saved.", "Guardado.")
    val listingPackUrl = Tr("Modpack link (https)", "Enlace del modpack (https)")
    /**
     * The list of link hosts is plain text inside the message, not a rule, so it must be kept in
     * step by hand with whatever links are accepted.
     */
    val listingBadPackUrl = Tr(
        "Use an https link to Modrinth, CurseForge, Technic, FTB or launcher.example.",
        "Usa un enlace https a Modrinth, CurseForge, Technic, FTB o launcher.example.",
    )
    val listingPackName = Tr("Modpack name", "Nombre del modpack")
    /**
     * The 8 to 16 range is only stated here in words, in the same way as the tag limit.
     */
    val listingBadPack = Tr(
        "A share code has 8 to 16 letters and digits.",
        "Un código para compartir tiene de 8 a 16 letras y números.",
    )

    // -- Friends --
    val friendsAdd = Tr("Add friends", "Añadir amigos")
    val friendsTitle = Tr("Add friends to %s", "Añadir amigos a %s")
    val friendsWhitelist = Tr("Whitelist", "Lista blanca")
    val friendsOp = Tr("Operator", "Operador")
    val friendsLoading = Tr("Looking up your friends' Minecraft names…", "Buscando los nombres de Minecraft de tus amigos…")
    val friendsNone = Tr("You have no friends on Allavel yet.", "Aún no tienes amigos en Allavel.")
    /**
     * This text starts in lower case and has no subject, so it reads as the end of a sentence that
     * follows a name shown before it.
     */
    val friendsNotShared = Tr("hasn't shared their Minecraft profile", "no ha compartido su perfil de Minecraft")
    val friendsSignIn = Tr(
        "Sign in to Allavel and turn on Friends to see your friends here.",
        "Inicia sesión en Allavel y activa Amigos para ver aquí a tus amigos.",
    )
    val friendsApply = Tr("Add", "Añadir")
    /**
     * The %d is the number of players added, so 3 gives "Added 3 players." in English and "Se
     * añadieron 3 jugadores." in Spanish.
     */
    val friendsAdded = Tr("Added %d players.", "Se añadieron %d jugadores.")

    // -- MOTD editor --
    val motdTitle = Tr("Server list look", "Aspecto en la lista de servidores")
    val motdLine1 = Tr("First line", "Primera línea")
    val motdLine2 = Tr("Second line", "Segunda línea")
    /**
     * This warning names the server list cutting the line off as the effect, and applies to one
     * line at a time.
     */
    val motdTooWide = Tr(
        "Too wide: the server list cuts this line off.",
        "Demasiado ancha: la lista de servidores corta esta línea.",
    )
    val motdCenter = Tr("Centre", "Centrar")
    val motdBold = Tr("Bold", "Negrita")
    val motdItalic = Tr("Italic", "Cursiva")
    val motdUnderline = Tr("Underline", "Subrayado")
    val motdStrike = Tr("Strikethrough", "Tachado")
    val motdObfuscated = Tr("Obfuscated", "Ofuscado")
    val motdReset = Tr("Reset", "Restablecer")
    val motdSelectHint = Tr(
        "Select text, then a colour or format, to style just that part.",
        "Selecciona texto y luego un color o formato para dar estilo solo a esa parte.",
    )
    val motdPreview = Tr("Preview", "Vista previa")
    val motdCloudTitle = Tr("MOTD and icon", "MOTD e icono")
    val motdLoad = Tr("Load the current MOTD", "Cargar el MOTD actual")
    val motdApply = Tr("Apply", "Aplicar")
    val motdUploadIcon = Tr("Upload icon", "Subir icono")
    /**
     * This save message tells the user that a restart is needed before the new MOTD and icon
     * appear.
     */
    val motdCloudSaved = Tr(
        "Saved. Restart the server to show it.",
        "Guardado. Reinicia el servidor para que se vea.",
    )
}
