/*
 * Holds all hosting-screen text as read-only properties of one singleton object. Each property is
 * an immutable Tr built with the English text first and the Spanish text second. Nothing here
 * picks a language, formats a value or keeps mutable state; callers read a property and choose
 * which side to show. Entries containing %s, %d or %% are templates whose arguments come from the
 * caller. In every template both languages carry the same placeholders in the same order, so one
 * argument list fits either side. The object's properties are all built together the first time
 * the object is accessed.
 */
package com.allavel.launcher.features.hosting

import com.allavel.launcher.i18n.Tr

/**
 * UI copy for the Hosting tab and its wizards, as English / Spanish [Tr] pairs.
 */
object HostingStrings {
    // Top-level hub
    val title: Tr = Tr("Hosting", "Hosting")
    /**
     * Plain sentences like this one have no placeholders and need no arguments. Any text added to
     * a template must keep the English and Spanish placeholder lists identical, or one language
     * will receive mismatched arguments.
     */
    val subtitle: Tr = Tr(
        "Make your own Minecraft server and play with friends",
        "Crea tu propio servidor de Minecraft y juega con tus amigos",
    )
    val chooseWhere: Tr = Tr("Where should your server run?", "¿Dónde quieres tener tu servidor?")
    val recommended: Tr = Tr("Recommended", "Recomendado")

    // Cloud card
    val cloudTitle: Tr = Tr("Allavel Cloud", "Allavel Cloud")
    val cloudPitch: Tr = Tr(
        "Always online, even when your computer is off.",
        "Siempre en línea, aunque tu ordenador esté apagado.",
    )
    val free: Tr = Tr("FREE", "GRATIS")
    val perMonth: Tr = Tr("/ month", "/ mes")
    /**
     * Decimal separators are localized by hand inside the literals, with 3.5 in English and 3,5 in
     * Spanish, because these figures are fixed text rather than formatted numbers.
     */
    val freeRam: Tr = Tr("3.5 GB of memory (RAM)", "3,5 GB de memoria (RAM)")
    /**
     * The percent sign here is a lone %, unlike cpuValue, which escapes it as %%. If this text
     * were ever passed through a String.format-style formatter, the % would be read as the start
     * of a specifier, so it must stay plain text or be rewritten with %%.
     */
    val freeCpu: Tr = Tr("200% CPU (2 cores)", "200 % de CPU (2 núcleos)")
    val freeDisk: Tr = Tr("5 GB of SSD storage", "5 GB de almacenamiento SSD")
    /**
     * The 15-minute figure is fixed text and appears again in sleepInfo. Editing the sleep delay
     * in one string does not change the other.
     */
    val freeSleep: Tr = Tr(
        "Sleeps after 15 minutes with nobody online and wakes up when someone joins",
        "Se duerme tras 15 minutos sin nadie conectado y se despierta cuando alguien entra",
    )
    val getFreeServer: Tr = Tr("Get a free server", "Conseguir un servidor gratis")

    // Local card
    val localTitle: Tr = Tr("Your computer", "Tu ordenador")
    val localPitch: Tr = Tr(
        "Free. Runs while this computer is on.",
        "Gratis. Funciona mientras este ordenador esté encendido.",
    )
    val localPoint1: Tr = Tr(
        "Friends join from anywhere through Allavel Tunnel",
        "Tus amigos entran desde cualquier lugar con Allavel Tunnel",
    )
    /**
     * The three-player figure is literal here and in localStripPitch and maxPlayersTunnelNote.
     * playersLimit takes the count as a %d argument instead, so those strings can disagree if only
     * one place is edited.
     */
    val localPoint2: Tr = Tr("Up to 3 players at once", "Hasta 3 jugadores a la vez")
    val localPoint3: Tr = Tr(
        "Uses this computer's memory and internet",
        "Usa la memoria y el internet de este ordenador",
    )
    val hostHere: Tr = Tr("Host on this computer", "Alojar en este ordenador")

    // Dashboard
    val localServers: Tr = Tr("Servers on this computer", "Servidores en este ordenador")
    val startNew: Tr = Tr("Start a new server", "Crea un servidor nuevo")
    val howItWorks: Tr = Tr("How it works", "Cómo funciona")
    /**
     * The three howStep entries are separate properties. Their numbering comes only from the order
     * the caller shows them in, not from the text.
     */
    val howStep1: Tr = Tr(
        "Pick where your server runs: Allavel Cloud or this computer.",
        "Elige dónde se ejecuta tu servidor: Allavel Cloud o este ordenador.",
    )
    val howStep2: Tr = Tr(
        "Choose the Minecraft version, the software and any mods or plugins.",
        "Elige la versión de Minecraft, el software y los mods o plugins.",
    )
    val howStep3: Tr = Tr(
        "Start it and share the address: friends join from anywhere.",
        "Inícialo y comparte la dirección: tus amigos entran desde cualquier lugar.",
    )

    // Shared verbs / status
    val open: Tr = Tr("Open", "Abrir")
    val allCloudServers: Tr = Tr("All cloud servers", "Todos los servidores cloud")
    val localStripPitch: Tr = Tr(
        "Free, up to 3 players, runs while this computer is on.",
        "Gratis, hasta 3 jugadores, funciona mientras este ordenador esté encendido.",
    )

    // ── Server manager ──────────────────────────────────────────────────
    val serverGone: Tr = Tr(
        "This server is no longer on your account.",
        "Este servidor ya no está en tu cuenta.",
    )
    /**
     * These are ten separate status labels. The object does not map any server state to a label;
     * it only supplies the text.
     */
    val statusOnline: Tr = Tr("Online", "En línea")
    /**
     * The ellipsis in this and other labels is a single Unicode character, as are the accented
     * Spanish letters and the ·, →, › and — marks further down. The file depends on being compiled
     * as UTF-8, which is Kotlin's source default.
     */
    val statusStarting: Tr = Tr("Starting…", "Iniciando…")
    val statusStopping: Tr = Tr("Stopping…", "Deteniendo…")
    val statusOffline: Tr = Tr("Offline", "Apagado")
    val statusCrashed: Tr = Tr("Crashed", "Se cerró por un error")
    val statusFailed: Tr = Tr("Could not start", "No se pudo iniciar")
    val statusSleeping: Tr = Tr("Sleeping", "Dormido")
    val statusQueued: Tr = Tr("Waiting for a spot", "Esperando un hueco")
    val statusInstalling: Tr = Tr("Setting up…", "Preparando…")
    val statusSuspended: Tr = Tr("Suspended", "Suspendido")
    val start: Tr = Tr("Start", "Iniciar")
    val stop: Tr = Tr("Stop", "Detener")
    val restart: Tr = Tr("Restart", "Reiniciar")
    val manage: Tr = Tr("Manage", "Administrar")
    val playOnServer: Tr = Tr("Play on this server", "Jugar en este servidor")
    val copyAddress: Tr = Tr("Copy address", "Copiar dirección")
    val next: Tr = Tr("Next", "Siguiente")
    val back: Tr = Tr("Back", "Atrás")
    val upgrade: Tr = Tr("Upgrade", "Mejorar")
    val tryAgain: Tr = Tr("Try again", "Intentar de nuevo")
    /**
     * Takes two integers, the current step and then the total. Formatting with 2 and 4 gives "Step
     * 2 of 4" or "Paso 2 de 4".
     */
    val stepOf: Tr = Tr("Step %d of %d", "Paso %d de %d")

    // ── Cloud manager ───────────────────────────────────────────────────
    val cloudSubtitle: Tr = Tr(
        "Free and paid Minecraft servers that never sleep on your computer",
        "Servidores de Minecraft gratis y de pago que no dependen de tu ordenador",
    )
    val yourCloudServers: Tr = Tr("Your servers", "Tus servidores")
    val signInCloudTitle: Tr = Tr(
        "Sign in to see your servers",
        "Inicia sesión para ver tus servidores",
    )
    val signInCloudBody: Tr = Tr(
        "Use your Allavel account to create a free server and turn it on or off from here.",
        "Usa tu cuenta de Allavel para crear un servidor gratis y encenderlo o apagarlo desde aquí.",
    )
    val signInAllavel: Tr = Tr("Sign in with Allavel", "Iniciar sesión con Allavel")
    val signingIn: Tr = Tr(
        "Finish signing in in your browser…",
        "Termina de iniciar sesión en tu navegador…",
    )
    /**
     * Long texts are joined with + from several literals. The trailing space inside each piece
     * before the + is what separates the words; dropping it would run "cambiar." and "Inícialo"
     * together.
     */
    val cloudAsleep: Tr = Tr(
        "This server is asleep, so its files can't be changed. Start it, then try again.",
        "Este servidor está dormido, así que sus archivos no se pueden cambiar. " +
            "Inícialo y vuelve a intentarlo.",
    )
    /**
     * %d takes a whole number of megabytes. Under String.format rules, a non-integer argument such
     * as a String would raise a conversion error rather than print.
     */
    val cloudFileTooLarge: Tr = Tr(
        "The file is larger than the %d MB Allavel Cloud accepts here.",
        "El archivo supera los %d MB que Allavel Cloud acepta aquí.",
    )
    val cloudAccessNotEnabledTitle: Tr = Tr(
        "Allavel Cloud hasn't enabled launcher access yet",
        "Allavel Cloud aún no ha activado el acceso desde el launcher",
    )
    val cloudAccessNotEnabled: Tr = Tr(
        "You're signed in, but Allavel Cloud doesn't accept sign-ins from the launcher yet, so " +
            "your servers can't be shown here. You can manage them on the website in the meantime. " +
            "Plans and prices below are live.",
        "Has iniciado sesión, pero Allavel Cloud todavía no acepta inicios de sesión desde el " +
            "launcher, así que tus servidores no se pueden mostrar aquí. Mientras tanto puedes " +
            "administrarlos en la web. Los planes y precios de abajo están actualizados.",
    )
    val noCloudServersTitle: Tr = Tr("No servers yet", "Aún no tienes servidores")
    val noCloudServersBody: Tr = Tr(
        "Every account can have one free Minecraft server. It only takes a minute.",
        "Cada cuenta puede tener un servidor de Minecraft gratis. Solo tarda un minuto.",
    )
    val createFreeServer: Tr = Tr("Create free server", "Crear servidor gratis")
    /**
     * The %s receives an error message from the caller and is inserted verbatim. That part is not
     * translated, even when the rest of the text is Spanish.
     */
    val loadServersFailed: Tr = Tr(
        "Could not load your servers: %s",
        "No se pudieron cargar tus servidores: %s",
    )
    val address: Tr = Tr("Address", "Dirección")
    val addressPending: Tr = Tr(
        "The address appears once the server has a spot",
        "La dirección aparece cuando el servidor tenga un hueco",
    )
    /**
     * The size arrives already formatted as a string through %s, so unit and decimal style are
     * decided by the caller. Both language variants are identical.
     */
    val memoryValue: Tr = Tr("%s RAM", "%s RAM")
    /**
     * %% yields one literal percent sign under String.format rules. With 200, English gives "200%
     * CPU" and Spanish gives "200 % CPU", because the Spanish variant puts a space before the
     * sign.
     */
    val cpuValue: Tr = Tr("%d%% CPU", "%d %% CPU")
    val diskValue: Tr = Tr("%s disk", "%s de disco")
    val freeTierBadge: Tr = Tr("Free", "Gratis")
    val sleepInfo: Tr = Tr(
        "Goes to sleep after 15 minutes with nobody online and wakes up when someone joins.",
        "Se duerme tras 15 minutos sin nadie conectado y se despierta cuando alguien entra.",
    )
    val sleepingInfo: Tr = Tr(
        "Sleeping to save energy. It wakes up when someone joins, or press Start.",
        "Durmiendo para ahorrar energía. Se despierta cuando alguien entra, o pulsa Iniciar.",
    )
    /**
     * Takes two integers: the position in the queue first, then the estimated minutes. With 3 and
     * 5, the result is "Waiting for a free spot · number 3 in line · about 5 min".
     */
    val queueInfo: Tr = Tr(
        "Waiting for a free spot · number %d in line · about %d min",
        "Esperando un hueco libre · puesto %d en la fila · unos %d min",
    )
    /**
     * The time is passed in as an already formatted string, so clock style such as 24-hour or
     * AM/PM is set by the caller.
     */
    val sleepsAt: Tr = Tr("Sleeps at %s if nobody joins", "Se dormirá a las %s si nadie entra")
    /**
     * Generic two-part message that is identical in both languages. Any wording around the two
     * values comes entirely from the arguments.
     */
    val powerSent: Tr = Tr("%s: %s", "%s: %s")
    /**
     * Each power message takes the server's display text as its only argument, for example
     * "Starting Lobby…".
     */
    val powerStartSent: Tr = Tr("Starting %s…", "Iniciando %s…")
    val powerStopSent: Tr = Tr("Stopping %s…", "Deteniendo %s…")
    val powerRestartSent: Tr = Tr("Restarting %s…", "Reiniciando %s…")

    // ── Plans panel ─────────────────────────────────────────────────────
    val plansTitle: Tr = Tr("Plans", "Planes")
    val plansSubtitle: Tr = Tr(
        "Prices from Allavel Cloud, updated live",
        "Precios de Allavel Cloud, actualizados en directo",
    )
    val plansFailed: Tr = Tr("Could not load plans: %s", "No se pudieron cargar los planes: %s")
    /**
     * With 20, English gives "20% off your first month" and Spanish gives "20 % de descuento el
     * primer mes".
     */
    val firstMonthDiscount: Tr = Tr("%d%% off your first month", "%d %% de descuento el primer mes")
    /**
     * In Kotlin a $ starts a string template only when a letter, underscore or brace follows it.
     * "$%s" therefore keeps the dollar sign as literal text, but an edit such as "$price" would
     * interpolate a variable. The amount arrives as a preformatted string: "4.99" gives "$4.99 /
     * month" in English and "4.99 $ / mes" in Spanish. The decimal separator is whatever the
     * caller passed.
     */
    val pricePerMonth: Tr = Tr("$%s / month", "%s $ / mes")
    /**
     * "$0" is literal text because a digit cannot start a Kotlin template name.
     */
    val priceFree: Tr = Tr("$0", "0 $")
    val freeForever: Tr = Tr("Free forever", "Gratis para siempre")
    val cores: Tr = Tr("%s cores", "%s núcleos")
    val backups: Tr = Tr("Backups: %d", "Copias de seguridad: %d")
    val choose: Tr = Tr("Choose", "Elegir")
    val flexTitle: Tr = Tr("Flex: pay only while it's on", "Flex: paga solo mientras está encendido")
    /**
     * Two %s values, the hourly cost and then the monthly cost, both preformatted by the caller.
     * The example machine size of 4 GB, 2 cores and 10 GB is fixed text, so it must match whatever
     * configuration produced the two prices.
     */
    val flexBody: Tr = Tr(
        "Billed by the minute. Example: 4 GB RAM, 2 cores and 10 GB disk cost about $%s per " +
            "hour (about $%s if it runs all month).",
        "Se cobra por minuto. Ejemplo: 4 GB de RAM, 2 núcleos y 10 GB de disco cuestan unos " +
            "%s $ por hora (unos %s $ si funciona todo el mes).",
    )
    /**
     * Three %s rates in the order RAM, CPU, disk. The %% in "50%%/hour" prints as "50%/hour". With
     * 0.01, 0.02 and 0.001, English gives "RAM $0.01 per GB/hour · CPU $0.02 per 50%/hour · disk
     * $0.001 per GB/hour".
     */
    val flexRates: Tr = Tr(
        "RAM $%s per GB/hour · CPU $%s per 50%%/hour · disk $%s per GB/hour",
        "RAM %s $ por GB/hora · CPU %s $ por 50 %%/hora · disco %s $ por GB/hora",
    )
    val seePricing: Tr = Tr("See pricing", "Ver precios")
    val signOutHint: Tr = Tr("Signed in as %s", "Sesión iniciada como %s")

    // ── Cloud create wizard ─────────────────────────────────────────────
    val cloudWizardTitle: Tr = Tr("New free server", "Nuevo servidor gratis")
    /**
     * Repeats the free-tier figures from freeRam, freeCpu and freeDisk in shorter form, with a
     * localized decimal comma in Spanish and a literal "$0". All four strings need the same edit
     * when the tier changes.
     */
    val cloudWizardSubtitle: Tr = Tr(
        "3.5 GB RAM · 2 cores · 5 GB SSD · $0",
        "3,5 GB RAM · 2 núcleos · 5 GB SSD · 0 $",
    )
    /**
     * stepName and reviewName hold the same text but are separate values, so each can be reworded
     * without affecting the other. The same holds for stepSoftware/reviewSoftware and
     * stepRegion/reviewRegion.
     */
    val stepName: Tr = Tr("Name", "Nombre")
    val stepSoftware: Tr = Tr("Game type", "Tipo de juego")
    val stepRegion: Tr = Tr("Location", "Ubicación")
    val stepReview: Tr = Tr("Review", "Revisar")
    val nameQuestion: Tr = Tr(
        "What should your server be called?",
        "¿Cómo quieres llamar a tu servidor?",
    )
    val nameHint: Tr = Tr("Friends will see this name.", "Tus amigos verán este nombre.")
    val serverName: Tr = Tr("Server name", "Nombre del servidor")
    val defaultServerName: Tr = Tr("My Minecraft Server", "Mi servidor de Minecraft")
    val softwareQuestion: Tr = Tr("Which kind of Minecraft?", "¿Qué tipo de Minecraft?")
    val softwareHint: Tr = Tr(
        "Not sure? Paper is a great choice: fast and works with every normal Minecraft.",
        "¿No estás seguro? Paper es una gran opción: rápido y funciona con cualquier Minecraft normal.",
    )
    val loadSoftwareFailed: Tr = Tr(
        "Could not load the game types: %s",
        "No se pudieron cargar los tipos de juego: %s",
    )
    /**
     * Name used as it stands; the text shown to users speaks of game types.
     */
    val noMinecraftEggs: Tr = Tr(
        "Allavel Cloud returned no Minecraft game types right now. Try again in a moment.",
        "Allavel Cloud no devolvió tipos de juego de Minecraft ahora mismo. " +
            "Inténtalo de nuevo en un momento.",
    )
    val regionQuestion: Tr = Tr("Where are you and your friends?", "¿Dónde estáis tú y tus amigos?")
    val regionHint: Tr = Tr(
        "A closer location means less lag.",
        "Una ubicación más cercana significa menos lag.",
    )
    val regionAuto: Tr = Tr("Automatic (best available)", "Automática (la mejor disponible)")
    val regionAutoHint: Tr = Tr(
        "We pick the location with free space",
        "Elegimos la ubicación con espacio libre",
    )
    /**
     * Nine region labels. Spain carries "(Europe)" while a separate Europe label also exists, so
     * both may appear side by side.
     */
    val regionUsa: Tr = Tr("United States", "Estados Unidos")
    val regionSpain: Tr = Tr("Spain (Europe)", "España (Europa)")
    val regionEurope: Tr = Tr("Europe", "Europa")
    val regionUk: Tr = Tr("United Kingdom", "Reino Unido")
    val regionFrance: Tr = Tr("France", "Francia")
    val regionSingapore: Tr = Tr("Singapore", "Singapur")
    val regionJapan: Tr = Tr("Japan", "Japón")
    val regionAustralia: Tr = Tr("Australia", "Australia")
    val regionCanada: Tr = Tr("Canada", "Canadá")
    /**
     * The Spanish adjectives are feminine to agree with "ubicación", the noun used by the region
     * step.
     */
    val regionBusy: Tr = Tr("Busy right now", "Ocupada ahora mismo")
    val regionReady: Tr = Tr("Available", "Disponible")
    val reviewQuestion: Tr = Tr("Ready to create your free server", "Listo para crear tu servidor gratis")
    val reviewName: Tr = Tr("Name", "Nombre")
    val reviewSoftware: Tr = Tr("Game type", "Tipo de juego")
    val reviewRegion: Tr = Tr("Location", "Ubicación")
    val reviewResources: Tr = Tr("Resources", "Recursos")
    val reviewPrice: Tr = Tr("Price", "Precio")
    val creating: Tr = Tr("Creating your server…", "Creando tu servidor…")
    /**
     * %s receives the new server's name, for example "Lobby is being set up. It will appear in
     * your list in a moment."
     */
    val created: Tr = Tr(
        "%s is being set up. It will appear in your list in a moment.",
        "%s se está preparando. Aparecerá en tu lista en un momento.",
    )
    /**
     * Same message, with punctuation localized per language: English uses an em dash and Spanish a
     * colon.
     */
    val freeLimit: Tr = Tr(
        "You already have your free server. Each account can have one free server — " +
            "upgrade to a paid plan for more.",
        "Ya tienes tu servidor gratis. Cada cuenta puede tener un servidor gratis: " +
            "mejora a un plan de pago para tener más.",
    )
    val freeLimitTitle: Tr = Tr("You already have a free server", "Ya tienes un servidor gratis")
    val seePlans: Tr = Tr("See plans", "Ver planes")
    // Game type descriptions.
    val swPaper: Tr = Tr(
        "Fast and smooth. Supports plugins. Best for most people.",
        "Rápido y fluido. Admite plugins. Lo mejor para la mayoría.",
    )
    val swVanilla: Tr = Tr(
        "Plain Minecraft, exactly like the official game.",
        "Minecraft normal, igual que el juego oficial.",
    )
    val swFabric: Tr = Tr("For mods. Light and quick to update.", "Para mods. Ligero y se actualiza rápido.")
    val swForge: Tr = Tr("For big modpacks and classic mods.", "Para grandes modpacks y mods clásicos.")
    val swNeoForge: Tr = Tr("For modern mods and modpacks.", "Para mods y modpacks modernos.")
    val swPurpur: Tr = Tr("Like Paper, with extra fun options.", "Como Paper, con opciones extra divertidas.")
    val swQuilt: Tr = Tr(
        "For mods, works with most Fabric mods.",
        "Para mods, funciona con la mayoría de mods de Fabric.",
    )
    val swSpigot: Tr = Tr("Classic plugin server.", "Servidor de plugins clásico.")
    val swFolia: Tr = Tr(
        "Paper for very large servers with many players.",
        "Paper para servidores muy grandes con muchos jugadores.",
    )
    val swPufferfish: Tr = Tr("Paper tuned for even more speed.", "Paper ajustado para aún más velocidad.")
    val swSponge: Tr = Tr("For Sponge plugins.", "Para plugins de Sponge.")
    val swBedrock: Tr = Tr(
        "For phones, tablets and consoles (Bedrock Edition).",
        "Para móviles, tabletas y consolas (Bedrock Edition).",
    )
    val swModpack: Tr = Tr("Ready-made modpacks.", "Modpacks ya preparados.")
    val swOther: Tr = Tr("Another kind of Minecraft server.", "Otro tipo de servidor de Minecraft.")
    /**
     * These two labels form a toggle pair. A caller shows one or the other depending on whether
     * extra entries are expanded.
     */
    val moreOptions: Tr = Tr("More options", "Más opciones")
    val fewerOptions: Tr = Tr("Fewer options", "Menos opciones")
    val experimental: Tr = Tr("Experimental", "Experimental")

    // ── Local wizard ────────────────────────────────────────────────────
    val localWizardTitle: Tr = Tr("New server on this computer", "Nuevo servidor en este ordenador")
    val stepVersion: Tr = Tr("Version", "Versión")
    val stepSettings: Tr = Tr("Settings", "Ajustes")
    val stepRules: Tr = Tr("Agreement", "Acuerdo")
    val versionQuestion: Tr = Tr("Which Minecraft version?", "¿Qué versión de Minecraft?")
    val versionHint: Tr = Tr(
        "Everyone who joins needs this same version. The newest one is picked for you.",
        "Todos los que entren necesitan esta misma versión. Ya elegimos la más nueva por ti.",
    )
    /**
     * The version identifier passes through unchanged, and both language variants are identical.
     */
    val minecraftVersion: Tr = Tr("Minecraft %s", "Minecraft %s")
    val latestTag: Tr = Tr("Newest", "La más nueva")
    val loadVersionsFailed: Tr = Tr(
        "Could not load versions: %s",
        "No se pudieron cargar las versiones: %s",
    )
    val showOlder: Tr = Tr("Show older versions", "Mostrar versiones anteriores")
    val settingsQuestion: Tr = Tr("A few quick settings", "Unos ajustes rápidos")
    val settingsHint: Tr = Tr(
        "The defaults are fine. You can change them later in the server folder.",
        "Los valores predeterminados están bien. Puedes cambiarlos luego en la carpeta del servidor.",
    )
    val memory: Tr = Tr("Memory for the server", "Memoria para el servidor")
    /**
     * Two %s sizes, the amount given to the server first and then the machine's total. For
     * example, "4 GB" and "16 GB" give "4 GB (this computer has 16 GB)".
     */
    val memoryValueOf: Tr = Tr("%s (this computer has %s)", "%s (este ordenador tiene %s)")
    val memoryRecommended: Tr = Tr("Recommended: %s", "Recomendado: %s")
    val motdLabel: Tr = Tr("Message in the server list", "Mensaje en la lista de servidores")
    val maxPlayers: Tr = Tr("Most players at once", "Máximo de jugadores a la vez")
    /**
     * The limit of 3 is literal here. playersLimit receives the limit as an argument instead.
     */
    val maxPlayersTunnelNote: Tr = Tr(
        "Friends joining over the internet: up to 3 at once with the free tunnel.",
        "Amigos que entran por internet: hasta 3 a la vez con el túnel gratis.",
    )
    val gamemode: Tr = Tr("Game mode", "Modo de juego")
    val difficulty: Tr = Tr("Difficulty", "Dificultad")
    val gmSurvival: Tr = Tr("Survival", "Supervivencia")
    val gmCreative: Tr = Tr("Creative", "Creativo")
    val gmAdventure: Tr = Tr("Adventure", "Aventura")
    val dfPeaceful: Tr = Tr("Peaceful", "Pacífico")
    val dfEasy: Tr = Tr("Easy", "Fácil")
    val dfNormal: Tr = Tr("Normal", "Normal")
    val dfHard: Tr = Tr("Hard", "Difícil")
    val onlineMode: Tr = Tr("Only real Minecraft accounts", "Solo cuentas reales de Minecraft")
    val onlineModeHint: Tr = Tr(
        "Keeps your server safe. Leave this on.",
        "Mantiene tu servidor seguro. Déjalo activado.",
    )
    val defaultMotd: Tr = Tr(
        "A Minecraft server powered by Allavel · Try Allavel Cloud free at cloud-hosting.example",
        "Un servidor de Minecraft con Allavel · Prueba Allavel Cloud gratis en cloud-hosting.example",
    )
    val eulaQuestion: Tr = Tr("One last thing", "Una última cosa")
    val eulaBody: Tr = Tr(
        "To run a Minecraft server you must agree to Mojang's Minecraft End User License " +
            "Agreement (EULA). Please read it first.",
        "Para tener un servidor de Minecraft debes aceptar el Acuerdo de Licencia de Usuario " +
            "Final (EULA) de Minecraft de Mojang. Léelo primero.",
    )
    val readEula: Tr = Tr("Read the Minecraft EULA", "Leer el EULA de Minecraft")
    /**
     * Checkbox text only; whether the box is ticked is tracked by the caller, and eulaRequired is
     * the text for when it is not.
     */
    val eulaCheckbox: Tr = Tr(
        "I have read and agree to the Minecraft EULA",
        "He leído y acepto el EULA de Minecraft",
    )
    val createServer: Tr = Tr("Create server", "Crear servidor")
    val eulaRequired: Tr = Tr(
        "You need to agree to the Minecraft EULA before the server can run.",
        "Debes aceptar el EULA de Minecraft antes de que el servidor pueda funcionar.",
    )
    /**
     * The install labels are plain text. The order they appear in comes from the caller's progress
     * steps.
     */
    val installTitle: Tr = Tr("Setting up your server", "Preparando tu servidor")
    val installPreparing: Tr = Tr("Getting ready…", "Preparando…")
    val installJava: Tr = Tr("Getting Java ready…", "Preparando Java…")
    val installDownloading: Tr = Tr("Downloading the server…", "Descargando el servidor…")
    val installUnpacking: Tr = Tr("Unpacking…", "Descomprimiendo…")
    val installFinishing: Tr = Tr("Almost done…", "Casi listo…")
    /**
     * %s receives the failure detail as the caller supplies it, untranslated.
     */
    val installFailed: Tr = Tr("Setup did not finish: %s", "La preparación no terminó: %s")
    val nameRequired: Tr = Tr("Please give your server a name.", "Ponle un nombre a tu servidor.")
    /**
     * %s names what was downloaded, for example a file name, shown verbatim.
     */
    val noServerJar: Tr = Tr(
        "%s was downloaded, but no server program was found in it.",
        "%s se descargó, pero no se encontró ningún programa de servidor dentro.",
    )
    val unsupportedInstallStep: Tr = Tr(
        "This server type needs an install step the launcher does not support yet (%s). " +
            "Please choose another type.",
        "Este tipo de servidor necesita un paso de instalación que el launcher todavía no " +
            "admite (%s). Elige otro tipo.",
    )
    /**
     * The port range is literal text with no placeholder. Changing the range means editing this
     * string by hand in both languages.
     */
    val noFreePort: Tr = Tr(
        "No free network port between 25565 and 25665 was found on this computer.",
        "No se encontró ningún puerto de red libre entre 25565 y 25665 en este ordenador.",
    )
    val notRunning: Tr = Tr("The server is not running.", "El servidor no está en marcha.")
    val stopFirst: Tr = Tr("Stop the server before deleting it.", "Detén el servidor antes de eliminarlo.")

    // ── Share sheet ─────────────────────────────────────────────────────
    val shareTitle: Tr = Tr("Share with friends", "Compartir con amigos")
    val shareOffline: Tr = Tr(
        "Start the server to get an address your friends can use.",
        "Inicia el servidor para obtener una dirección que tus amigos puedan usar.",
    )
    val shareConnecting: Tr = Tr("Connecting to Allavel Tunnel…", "Conectando con Allavel Tunnel…")
    /**
     * Two %s values: the address first, then the game version. Swapping the arguments would put
     * the version where friends expect the address.
     */
    val shareText: Tr = Tr(
        "Join my Minecraft server: %s (version %s)",
        "Únete a mi servidor de Minecraft: %s (versión %s)",
    )
    val copyInvite: Tr = Tr("Copy invite message", "Copiar mensaje de invitación")
    val shareHowTo: Tr = Tr(
        "Friends open Minecraft → Multiplayer → Add Server and paste this address.",
        "Tus amigos abren Minecraft → Multijugador → Añadir servidor y pegan esta dirección.",
    )
    /**
     * %d receives the player cap from the caller, so 3 gives "The free tunnel allows up to 3
     * players at once."
     */
    val playersLimit: Tr = Tr(
        "The free tunnel allows up to %d players at once.",
        "El túnel gratis permite hasta %d jugadores a la vez.",
    )
    val upsellCloud: Tr = Tr(
        "Want more players and a server that stays on? Try Allavel Cloud free.",
        "¿Quieres más jugadores y un servidor siempre encendido? Prueba Allavel Cloud gratis.",
    )
    val tryCloud: Tr = Tr("Try Allavel Cloud", "Probar Allavel Cloud")
    val shareOff: Tr = Tr(
        "Internet sharing is off. Only people on your home network can join.",
        "Compartir por internet está desactivado. Solo pueden entrar personas de tu red de casa.",
    )
    val shareSwitch: Tr = Tr(
        "Let friends join over the internet",
        "Permitir que tus amigos entren por internet",
    )
    /**
     * Three placeholders: the relay address, a reason string, then the retry delay in whole
     * seconds. With "relay:443", "timeout" and 10, English ends "…at relay:443 (timeout)… Retrying
     * in 10 s." The path "Settings › Hosting" is literal and names the section whose title is
     * settingsTitle.
     */
    val relayUnreachable: Tr = Tr(
        "Can't reach the Allavel Tunnel relay at %s (%s). Friends can't join over the " +
            "internet right now. Check your internet connection, or the relay address in " +
            "Settings › Hosting. Retrying in %d s.",
        "No se puede conectar con el relé de Allavel Tunnel en %s (%s). Tus amigos no pueden " +
            "entrar por internet ahora mismo. Revisa tu conexión a internet o la dirección del " +
            "relé en Ajustes › Hosting. Reintentando en %d s.",
    )
    /**
     * The reason string comes first, then the reconnect delay as an integer number of seconds.
     * relayBusy takes the same two arguments in the same order.
     */
    val relayDisconnected: Tr = Tr(
        "The tunnel connection dropped (%s). Reconnecting in %d s…",
        "Se cortó la conexión del túnel (%s). Reconectando en %d s…",
    )
    val relayBusy: Tr = Tr(
        "The tunnel service is busy (%s). Trying again in %d s…",
        "El servicio de túnel está ocupado (%s). Volviendo a intentar en %d s…",
    )
    /**
     * Single %s with the stop reason. Unlike the messages above, it contains no retry delay.
     */
    val relayFailed: Tr = Tr(
        "Allavel Tunnel stopped: %s. Update the launcher and try again.",
        "Allavel Tunnel se detuvo: %s. Actualiza el launcher e inténtalo de nuevo.",
    )
    val lanAddress: Tr = Tr("On this computer: %s", "En este ordenador: %s")

    // ── Local server detail ─────────────────────────────────────────────
    val console: Tr = Tr("Console", "Consola")
    val consoleEmpty: Tr = Tr(
        "Server messages appear here once it starts.",
        "Los mensajes del servidor aparecen aquí cuando se inicia.",
    )
    /**
     * The Spanish variant translates the example text but keeps the command words "say" and "op"
     * unchanged, since they are typed literally.
     */
    val commandHint: Tr = Tr(
        "Type a command, e.g. say Hello or op YourName",
        "Escribe un comando, p. ej. say Hola u op TuNombre",
    )
    val send: Tr = Tr("Send", "Enviar")
    val players: Tr = Tr("Players online", "Jugadores conectados")
    val noPlayers: Tr = Tr("Nobody is online right now.", "No hay nadie conectado ahora mismo.")
    val usage: Tr = Tr("Computer usage", "Uso del ordenador")
    val usageMemory: Tr = Tr("Memory", "Memoria")
    val usageCpu: Tr = Tr("Processor", "Procesador")
    val usageIdle: Tr = Tr(
        "Shown while the server is running.",
        "Se muestra mientras el servidor está en marcha.",
    )
    /**
     * Generic "used of total" pair. For example, "1.2 GB" and "4 GB" give "1.2 GB of 4 GB" or "1.2
     * GB de 4 GB".
     */
    val ofLimit: Tr = Tr("%s of %s", "%s de %s")
    val autoRestart: Tr = Tr(
        "Restart automatically if it crashes",
        "Reiniciar automáticamente si se cierra por un error",
    )
    /**
     * The "3 times in 10 minutes" limit is fixed text with no placeholders.
     */
    val autoRestartHint: Tr = Tr("Up to 3 times in 10 minutes.", "Hasta 3 veces en 10 minutos.")
    /**
     * %d takes the process exit code. A negative code prints with its minus sign, for example
     * "(code -1)".
     */
    val crashedBody: Tr = Tr(
        "The server closed unexpectedly (code %d).",
        "El servidor se cerró de forma inesperada (código %d).",
    )
    val crashReason: Tr = Tr("Reason: %s", "Motivo: %s")
    val openCrashReport: Tr = Tr("Open crash report", "Abrir informe del error")
    /**
     * Integer seconds; with 5 it reads "Restarting in 5 s…".
     */
    val restartingIn: Tr = Tr("Restarting in %d s…", "Reiniciando en %d s…")
    val deleteServer: Tr = Tr("Delete server", "Eliminar servidor")
    val deleteServerTitle: Tr = Tr("Delete this server?", "¿Eliminar este servidor?")
    /**
     * %s receives the server's name, shown in the confirmation before deletion. deleted takes the
     * same argument afterwards.
     */
    val deleteServerBody: Tr = Tr(
        "%s and its worlds move to the launcher trash folder. You can get them back from there.",
        "%s y sus mundos se mueven a la papelera del launcher. Puedes recuperarlos desde allí.",
    )
    val deleted: Tr = Tr("%s was moved to the trash", "%s se movió a la papelera")
    val details: Tr = Tr("Details", "Detalles")
    val software: Tr = Tr("Software", "Software")
    val version: Tr = Tr("Version", "Versión")
    val port: Tr = Tr("Port", "Puerto")
    val serverReady: Tr = Tr("%s is online", "%s está en línea")
    val noAddressYet: Tr = Tr(
        "This server has no address yet. Start it first.",
        "Este servidor aún no tiene dirección. Inícialo primero.",
    )

    // ── Hosting settings ────────────────────────────────────────────────
    val settingsTitle: Tr = Tr("Hosting", "Hosting")
    val relayAddress: Tr = Tr("Custom relay (self-hosted)", "Relé personalizado (autoalojado)")
    /**
     * The format term host:port is written "host:puerto" in Spanish here and again in
     * relayInvalid, so both strings should change together.
     */
    val relayAddressHint: Tr = Tr(
        "Leave empty to use Allavel Relay. Enter host:port only if you run your own relay.",
        "Déjalo vacío para usar Allavel Relay. Escribe host:puerto solo si tienes tu propio relé.",
    )
    val relayTls: Tr = Tr("Secure connection (TLS)", "Conexión segura (TLS)")
    val relayTlsHint: Tr = Tr(
        "For a custom relay only. Keep this on; turn it off only for a private relay without " +
            "a certificate. Allavel Relay always connects securely.",
        "Solo para un relé personalizado. Déjalo activado; desactívalo solo para un relé " +
            "privado sin certificado. Allavel Relay siempre se conecta de forma segura.",
    )
    /**
     * %s receives an example address from the caller rather than holding one in the text.
     */
    val relayInvalid: Tr = Tr(
        "Use the form host:port, for example %s",
        "Usa el formato host:puerto, por ejemplo %s",
    )
    val relaySaved: Tr = Tr("Tunnel relay saved", "Relé del túnel guardado")
    val relaySave: Tr = Tr("Save relay", "Guardar relé")
    val relayClear: Tr = Tr("Use Allavel Relay", "Usar Allavel Relay")
    /**
     * Same text as back but a separate value, so the wizard's back button can be reworded on its
     * own.
     */
    val wizardBack: Tr = Tr("Back", "Atrás")
}
