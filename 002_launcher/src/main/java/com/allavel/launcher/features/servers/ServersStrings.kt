package com.allavel.launcher.features.servers

import com.allavel.launcher.i18n.Tr

/** Localised labels for the Servers screen. */
object ServersStrings {
    val title = Tr("Servers", "Servidores")
    val subtitle =
        Tr("Find a server, join it in one click, or save your own", "Encuentra un servidor, únete con un clic o guarda los tuyos")
    val tabBrowse = Tr("Browse", "Explorar")
    val tabFavorites = Tr("Favorites", "Favoritos")

    // Sources
    val sourceModrinth = Tr("Modrinth", "Modrinth")
    /**
     * The listing name is a proper name and stays identical in both languages. The same holds for
     * the Modrinth source.
     */
    val sourceAnyServer = Tr("AnyServer.pro", "AnyServer.pro")
    val sourceAll = Tr("All sources", "Todas las fuentes")
    /** Short label for all sources. */
    val sourceAllShort = Tr("All", "Todas")
    /** Source name with its result count. */
    val sourceWithCount = Tr("%1\$s · %2\$,d", "%1\$s · %2\$,d")

    /** Names the listing a server came from. */
    val listedOn = Tr("Listed on %s", "Publicado en %s")

    /** Shown when one source could not be loaded. */
    val sourceFailed = Tr("Couldn't load %s", "No se pudo cargar %s")
    /** Paired with [sourceFailed]: the other source's results are still shown. */
    val sourceFailedOthers = Tr("Results from the other source are still shown.",
        "Se siguen mostrando los resultados de la otra fuente.")

    /**
     * Explains why a source's servers are absent while a filter it cannot apply is on.
     */
    val sourceHidden = Tr("%s can't filter by edition, this software or this category, so its servers are hidden while the filter is on.",
        "%s no puede filtrar por edición, este software o esta categoría, así que sus servidores se ocultan mientras el filtro esté activo.")

    val searchServers = Tr("Search servers", "Buscar servidores")
    val sort = Tr("Sort", "Orden")
    val sortRelevance = Tr("Relevance", "Relevancia")
    val sortNewest = Tr("Newest", "Más nuevos")
    val sortVotesFollows = Tr("Most votes & follows", "Más votos y seguidores")
    val sortPlayers = Tr("Most players", "Más jugadores")

    val version = Tr("Version", "Versión")
    val anyVersion = Tr("Any version", "Cualquier versión")
    val category = Tr("Category", "Categoría")
    val anyCategory = Tr("Any category", "Cualquier categoría")
    val edition = Tr("Edition", "Edición")
    val anyEdition = Tr("Any edition", "Cualquier edición")

    /**
     * The key is named loader but the visible label says "Software". The filteredLocally note
     * still says "loader" when it refers to Modrinth's tags.
     */
    val loader = Tr("Software", "Software")
    /** Clears the loader filter. */
    val anyLoader = Tr("Any software", "Cualquier software")

    /** Toggle that shows only servers that are online. */
    val hideOffline = Tr("Online only", "Solo en línea")

    /** Note that some filters apply only to the servers loaded so far. */
    val filteredLocally = Tr(
        "Edition and software filter the servers loaded so far. Modrinth lists Java servers and is matched by its loader tags.",
        "La edición y el software filtran los servidores cargados. Modrinth lista servidores Java y se filtra por sus etiquetas de loader.",
    )

    /** Button that fetches the next page. */
    val loadMore = Tr("Load more", "Cargar más")

    /** Result count ("42 servers"). */
    val resultCount = Tr("%,d servers", "%,d servidores")

    val noResults = Tr("No servers match these filters", "Ningún servidor coincide con estos filtros")
    val noResultsBody = Tr("Try another search, version or category.", "Prueba con otra búsqueda, versión o categoría.")

    val refresh = Tr("Refresh", "Actualizar")
    val refreshStatus = Tr("Refresh live status", "Actualizar estado en vivo")

    /**
     * The "," flag groups digits by locale, so 1234 renders as "1,234" in English. The first
     * number is the current count and the second the maximum in both languages.
     */
    val players = Tr("%,d / %,d players", "%,d / %,d jugadores")
    val playersOnly = Tr("%,d players", "%,d jugadores")
    /**
     * This takes an integer millisecond value. %d would fail at format time if given a fractional
     * number.
     */
    val latency = Tr("%d ms", "%d ms")
    val votes = Tr("%,d votes", "%,d votos")
    val followers = Tr("%,d followers", "%,d seguidores")

    val online = Tr("Online", "En línea")
    val offline = Tr("Offline", "Sin conexión")
    val pinging = Tr("Checking status…", "Comprobando estado…")

    val modpack = Tr("Modpack", "Modpack")
    val modpackNamed = Tr("Modpack: %s", "Modpack: %s")
    val modded = Tr("Modded · %s", "Con mods · %s")
    val crossPlay = Tr("Cross-play", "Multiplataforma")

    val join = Tr("Join", "Unirse")
    val installAndJoin = Tr("Install and join", "Instalar y unirse")
    val addToInstance = Tr("Add to instance", "Añadir a una instancia")
    /**
     * servers.dat is a file name the game reads, so it stays untranslated in every language.
     */
    val addToInstanceHint = Tr(
        "Adds the server to the instance's multiplayer list (servers.dat)",
        "Añade el servidor a la lista multijugador de la instancia (servers.dat)",
    )
    val noInstances = Tr("No instances yet", "Aún no hay instancias")
    /**
     * Positional indexes let a translation reorder the server name and the instance name. Both
     * languages here keep %1 as the server and %2 as the instance. The backslash before each
     * dollar sign stops Kotlin from reading "$s" as a string template.
     */
    val addedTo = Tr("Added %1\$s to %2\$s", "%1\$s añadido a %2\$s")
    /**
     * This uses the same argument order as addedTo: server first, then instance. Callers can pass
     * the same pair to either message.
     */
    val alreadyIn = Tr("%1\$s is already in %2\$s", "%1\$s ya está en %2\$s")

    val favorite = Tr("Add to favorites", "Añadir a favoritos")
    val unfavorite = Tr("Remove from favorites", "Quitar de favoritos")
    val favoriteAdded = Tr("Saved %s to favorites", "%s guardado en favoritos")

    val openOnModrinth = Tr("Open on Modrinth", "Abrir en Modrinth")
    val vote = Tr("Vote", "Votar")
    val voteHint = Tr("Opens the server page on AnyServer.pro to vote", "Abre la página del servidor en AnyServer.pro para votar")
    val discord = Tr("Discord", "Discord")
    val website = Tr("Website", "Sitio web")
    val copyAddress = Tr("Copy address", "Copiar dirección")

    val address = Tr("Address", "Dirección")
    val about = Tr("About", "Acerca de")
    val screenshots = Tr("Screenshots", "Capturas")
    val liveStatus = Tr("Live status", "Estado en vivo")
    val liveStatusBody = Tr("Pinged directly from your computer", "Consultado directamente desde tu equipo")
    val playerSample = Tr("Players online now", "Jugadores conectados ahora")
    val noDescription = Tr("This server has no description.", "Este servidor no tiene descripción.")

    val details = Tr("Details", "Detalles")
    val requires = Tr("Requires", "Requiere")
    /**
     * This has the same text as anyVersion but is a separate key, so a detail label can change
     * without touching the filter option.
     */
    val anyVersionLabel = Tr("Any version", "Cualquier versión")
    val region = Tr("Region", "Región")

    val bedrockOnly = Tr("Bedrock edition — not supported by Java launcher", "Edición Bedrock: no compatible con el launcher de Java")

    val noAddress = Tr("This listing has no Java server address", "Este anuncio no tiene dirección de servidor Java")
    /**
     * %s takes the failure text from the ping, which is shown as given and is not translated.
     */
    val pingFailed = Tr("Could not reach the server: %s", "No se pudo contactar con el servidor: %s")

    val regionEurope = Tr("Europe", "Europa")
    val regionUsEast = Tr("US East", "EE. UU. Este")
    val regionUsWest = Tr("US West", "EE. UU. Oeste")
    val regionUsCentral = Tr("US Central", "EE. UU. Centro")
    val regionNorthAmerica = Tr("North America", "Norteamérica")
    val regionSouthAmerica = Tr("South America", "Sudamérica")
    val regionAsia = Tr("Asia", "Asia")
    val regionOceania = Tr("Oceania", "Oceanía")
    val regionAustralia = Tr("Australia", "Australia")
    val regionAfrica = Tr("Africa", "África")
    val regionRussia = Tr("Russia", "Rusia")
    val regionMiddleEast = Tr("Middle East", "Oriente Medio")

    // Join
    val joinTitle = Tr("Join %s", "Unirse a %s")
    val chooseInstance = Tr("Play with", "Jugar con")
    val noCompatible = Tr(
        "None of your instances can join this server yet. The launcher will create one.",
        "Ninguna de tus instancias puede unirse aún. El launcher creará una.",
    )
    val createNew = Tr("Create a new instance", "Crear una instancia nueva")
    /**
     * The same pattern serves both languages. Only the two arguments change, joined by a middle
     * dot.
     */
    val createNewDetail = Tr("%1\$s · %2\$s", "%1\$s · %2\$s")
    /**
     * %s takes the version list from the server. serverAnyVersion covers the case where the list
     * is empty.
     */
    val serverSupports = Tr("Server supports: %s", "El servidor admite: %s")
    val serverAnyVersion = Tr(
        "The server did not list versions; any version may work.",
        "El servidor no indica versiones; cualquier versión puede funcionar.",
    )
    /**
     * Both placeholders are %1$s, so the same loader name appears twice and the message takes only
     * one argument.
     */
    val moddedNote = Tr(
        "This server runs %1\$s mods. The launcher prepares a %1\$s instance; add the server's mods from Discover before joining.",
        "Este servidor usa mods de %1\$s. El launcher prepara una instancia de %1\$s; añade los mods del servidor desde Descubrir antes de unirte.",
    )
    /**
     * %1$s is the modpack name and %2$s its version. The Spanish text keeps the same order.
     */
    val modpackNote = Tr(
        "This server needs the %1\$s modpack (version %2\$s). The launcher installs it into a new instance, adds the server and joins.",
        "Este servidor necesita el modpack %1\$s (versión %2\$s). El launcher lo instala en una instancia nueva, añade el servidor y se une.",
    )

    /**
     * %s is the modpack name, as in modpackInstalled.
     */
    val modpackInstalledNote = Tr(
        "%s is already installed for this server.",
        "%s ya está instalado para este servidor.",
    )
    val reinstall = Tr("Reinstall modpack", "Reinstalar modpack")
    val openModpackPage = Tr("Open modpack page", "Abrir página del modpack")
    val joinQuickPlayNote = Tr(
        "The server is added to the instance's multiplayer list and the game connects as soon as it starts.",
        "El servidor se añade a la lista multijugador de la instancia y el juego se conecta al iniciar.",
    )
    val joinAction = Tr("Join server", "Unirse al servidor")
    val installInstead = Tr("Install the pack again", "Instalar el pack de nuevo")
    val instanceCreated = Tr("Created instance %s", "Instancia %s creada")
    val modpackInstalled = Tr("Installed %s", "%s instalado")

    // Install phases
    val noLoaderBuild = Tr("%1\$s has no build for Minecraft %2\$s.", "%1\$s no tiene una versión para Minecraft %2\$s.")
    val noCreatableVersion = Tr(
        "None of the server's versions can be installed by the launcher.",
        "Ninguna de las versiones del servidor se puede instalar con el launcher.",
    )
    val cancelInstall = Tr("Cancel install", "Cancelar instalación")
    /**
     * This is the wording without a wait time. It is used alongside rateLimitedFor, which names
     * the seconds.
     */
    val rateLimited = Tr(
        "AnyServer.pro is receiving too many requests from you. Wait a minute and try again.",
        "AnyServer.pro está recibiendo demasiadas solicitudes tuyas. Espera un minuto e inténtalo de nuevo.",
    )
    /**
     * This is the counterpart of rateLimited when a wait time is available. The value is a whole
     * number of seconds and is printed without grouping.
     */
    val rateLimitedFor = Tr(
        "AnyServer.pro is receiving too many requests from you. Try again in %d seconds.",
        "AnyServer.pro está recibiendo demasiadas solicitudes tuyas. Inténtalo de nuevo en %d segundos.",
    )

    // Favorites
    val addServer = Tr("Add server", "Añadir servidor")
    val addServerTitle = Tr("Add a server", "Añadir un servidor")
    val serverName = Tr("Server name", "Nombre del servidor")
    val serverAddress = Tr("Server address", "Dirección del servidor")
    val serverAddressHint = Tr("play.example.com or 203.0.113.5:25566", "play.example.com o 203.0.113.5:25566")
    val invalidAddress = Tr(
        "Enter a host name or IP, optionally followed by :port",
        "Escribe un nombre de host o IP, opcionalmente seguido de :puerto",
    )
    val duplicateFavorite = Tr("That address is already in your favorites", "Esa dirección ya está en tus favoritos")
    val test = Tr("Test", "Probar")

    val favoritesEmpty = Tr("No favorite servers yet", "Aún no tienes servidores favoritos")
    val favoritesEmptyBody = Tr(
        "Add servers by address, or tap the star on any server to keep it here with its live status.",
        "Añade servidores por dirección o pulsa la estrella en cualquier servidor para tenerlo aquí con su estado en vivo.",
    )
    val renameServer = Tr("Rename server", "Renombrar servidor")
    val removeFavorite = Tr("Remove favorite", "Quitar favorito")
    val removeFavoriteBody = Tr("Remove %s from your favorites?", "¿Quitar %s de tus favoritos?")

    // Display + expanded filters
    val layoutCards = Tr("Cards", "Tarjetas")
    val layoutCompact = Tr("Compact list", "Lista compacta")

    /**
     * Modpack filter states.
     */
    val anyModpack = Tr("Modpack or not", "Con o sin modpack")
    /**
     * This is one of three filter states with anyModpack and vanillaOnly. The label covers both
     * modpack servers and other modded servers.
     */
    val modpackOnly = Tr("Modpack / modded", "Modpack / con mods")
    val vanillaOnly = Tr("No mods needed", "Sin mods")

    val anyLanguage = Tr("Any language", "Cualquier idioma")
    /**
     * This clears the region filter, whose options use the region labels above.
     */
    val anyRegion = Tr("Any region", "Cualquier región")
    val anyPlayers = Tr("Any player count", "Cualquier cantidad de jugadores")
    /**
     * The "+" is literal text after the number, so 10 renders as "10+ players". Any count at or
     * above it matches.
     */
    val minPlayers = Tr("%,d+ players", "%,d+ jugadores")
    val clearFilters = Tr("Clear filters", "Quitar filtros")
    /**
     * This pairs with the "Load more" button. It appears when the loaded pages have nothing that
     * matches but more pages may.
     */
    val searchMore = Tr(
        "No loaded server matches these filters yet. More pages may have some.",
        "Ningún servidor cargado coincide aún con estos filtros. Puede haber más en otras páginas.",
    )

    // Detail
    val versionRange = Tr("Versions", "Versiones")
    /**
     * %2$d has no grouping flag, unlike the other counts in this file, so a large count prints
     * without separators.
     */
    val versionsCount = Tr("%1\$s (%2\$d versions)", "%1\$s (%2\$d versiones)")
    val showAllVersions = Tr("Show all versions", "Mostrar todas las versiones")
    val hideVersions = Tr("Show fewer", "Mostrar menos")
    val modpackVersion = Tr("Modpack version", "Versión del modpack")
    val languages = Tr("Languages", "Idiomas")
    val loaders = Tr("Loaders", "Loaders")
    val listedSince = Tr("Listed", "Publicado")
    val authMode = Tr("Accounts", "Cuentas")
    val verifiedListing = Tr("Verified listing", "Anuncio verificado")
    val otherAddress = Tr("Other address", "Otra dirección")
    val store = Tr("Store", "Tienda")
    val tags = Tr("Tags", "Etiquetas")
    val maxPlayers = Tr("Max players", "Jugadores máx.")

    // Allavel packs that a server suggests; they are reviewed before installing.
    val advertisedPack = Tr("This server uses an Allavel pack", "Este servidor usa un pack de Allavel")

    /**
     * %s names the suggested pack. This text differs from reviewPackWarning, whose %s names the
     * server.
     */
    val advertisedPackInstall = Tr(
        "The server suggests the Allavel pack %s. Review it before installing.",
        "El servidor sugiere el pack de Allavel %s. Revísalo antes de instalarlo.",
    )
    // A modpack link from the server, offered as a page to open.
    val advertisedPackLink = Tr("The server links its modpack: %s", "El servidor enlaza su modpack: %s")
    val openPackPage = Tr("Open the pack page", "Abrir la página del pack")
    val reviewPack = Tr("Review pack", "Revisar pack")

    /** Heading of the review dialog. */
    val reviewPackTitle = Tr("Install a pack a server suggested?", "¿Instalar un pack que sugirió un servidor?")

    /** %s names the server that suggested the pack. */
    val reviewPackWarning = Tr(
        "%s suggested this pack. Whoever runs the server chose it, and its mods run on your computer. Only install it if you trust the server.",
        "%s sugirió este pack. Lo eligió quien gestiona el servidor y sus mods se ejecutan en tu ordenador. Instálalo solo si confías en el servidor.",
    )
    val reviewPackPublisher = Tr("Published by %s", "Publicado por %s")
    /**
     * %s identifies the shared instance the pack comes from, next to the publisher in
     * reviewPackPublisher.
     */
    val reviewPackSource = Tr("Source: Allavel shared instance %s", "Origen: instancia compartida de Allavel %s")
    /**
     * These placeholders are not positional. Both languages must keep the order of mod count, file
     * count, then the text argument, or the values land in the wrong places.
     */
    val reviewPackContents = Tr("%d mods, %d files, %s", "%d mods, %d archivos, %s")

    /** Shown when the referenced instance is already installed. */
    val advertisedPackHave = Tr("Your instance %s is this pack.", "Tu instancia %s es este pack.")

    // Community tab
    val tabCommunity = Tr("Community", "Comunidad")
    val communityTitle = Tr("Community servers", "Servidores de la comunidad")
    val communityHint = Tr(
        "Servers that their owners listed on Allavel Relay or Allavel Cloud. Player counts are live.",
        "Servidores que sus dueños publicaron en Allavel Relay o Allavel Cloud. Los jugadores son en directo.",
    )
    val communityEmpty = Tr("No listed servers match.", "Ningún servidor publicado coincide.")
    val communitySearch = Tr("Search community servers", "Buscar servidores de la comunidad")
    val allTags = Tr("All", "Todos")

    /** Live player count ("23 online"). */
    val playersNow = Tr("%d online", "%d en línea")

    /** Label for a Bedrock listing. */
    val bedrockEdition = Tr("Bedrock", "Bedrock")

    /** Source label for Allavel Cloud listings. */
    val cloudSource = Tr("Allavel Cloud", "Allavel Cloud")

    /** Status of a sleeping Cloud server; joining wakes it. */
    val sleeping = Tr("Sleeping, joins wake it", "En reposo, entrar lo despierta")

    /** Snackbar shown after copying a server address to the clipboard. */
    val addressCopied = Tr("Address copied", "Dirección copiada")

    /** Action to report a server. */
    val reportServer = Tr("Report", "Denunciar")
}
