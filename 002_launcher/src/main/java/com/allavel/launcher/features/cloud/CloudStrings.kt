/*
 * Holds the English and Spanish wording of the cloud server screens as constants on one object,
 * grouped by screen: top-level errors, loading states, tab labels, shared actions, overview,
 * console, players and activity. Each value is built by handing Tr the English text first and the
 * Spanish text second, and every entry keeps that order. Placeholders such as %s, %d and %% appear
 * in both languages with the same count and order, so one argument list fits either language.
 */
package com.allavel.launcher.features.cloud

import com.allavel.launcher.i18n.Tr

/**
 * All user-facing text of the cloud server screens, in English and Spanish.
 */
internal object CloudStrings {
    // -- top level ----------------------------------------------------------

    val errSignIn = Tr(
        "Sign in to Allavel again to continue. (%s)",
        "Vuelve a iniciar sesión en Allavel para continuar. (%s)",
    )
    /**
     * Like the other err values, this carries exactly one %s for the detail behind the failure;
     * the err values differ only in the sentence before it.
     */
    val errPayment = Tr(
        "This needs a paid plan or Cloud balance: %s",
        "Esto necesita un plan de pago o saldo de Cloud: %s",
    )
    val errForbidden = Tr(
        "You don't have access to this: %s",
        "No tienes acceso a esto: %s",
    )
    val errNotFound = Tr("Not found: %s", "No encontrado: %s")
    val errConflict = Tr("That can't be done right now: %s", "Eso no se puede hacer ahora: %s")
    val errRequest = Tr(
        "Allavel Cloud refused the request: %s",
        "Allavel Cloud rechazó la solicitud: %s",
    )

    // -- loading / gone -----------------------------------------------------

    val loading = Tr("Loading…", "Cargando…")
    val serverGone = Tr(
        "This server is no longer on your account.",
        "Este servidor ya no está en tu cuenta.",
    )

    // -- tabs ---------------------------------------------------------------

    val tabOverview = Tr("Overview", "Resumen")
    val tabConsole = Tr("Console", "Consola")
    val tabPlayers = Tr("Players", "Jugadores")
    val tabFiles = Tr("Files", "Archivos")
    val tabBackups = Tr("Backups", "Copias")
    val tabDatabases = Tr("Databases", "Bases de datos")
    /**
     * Same text in both languages as network in the overview section, but a separate value, so
     * rewording one leaves the other as it is.
     */
    val tabNetwork = Tr("Network", "Red")
    val tabStartup = Tr("Startup", "Inicio")
    val tabMembers = Tr("Members", "Miembros")
    val tabSchedules = Tr("Schedules", "Tareas")
    val tabWorlds = Tr("Worlds", "Mundos")
    val tabAddons = Tr("Mods & plugins", "Mods y plugins")
    val tabActivity = Tr("Activity", "Actividad")
    val tabSettings = Tr("Settings", "Ajustes")

    // -- shared verbs -------------------------------------------------------

    val refresh = Tr("Refresh", "Actualizar")
    /**
     * kill, killTitle and killBody word one confirmation for ending the process without saving;
     * killBody names the Stop action, and its Spanish text names Detener, so renaming that action
     * means editing this text in both languages.
     */
    val kill = Tr("Kill", "Forzar apagado")
    val killTitle = Tr("Kill the server?", "¿Forzar el apagado del servidor?")
    /**
     * Joined from two literals with +, which adds no space of its own, so each first piece ends
     * with a space ("of ", "los ") to keep the words apart.
     */
    val killBody = Tr(
        "The server process is ended at once, without saving. Worlds may lose the last minutes of " +
            "progress. Use Stop when you can.",
        "El proceso del servidor se termina al instante, sin guardar. Los mundos pueden perder los " +
            "últimos minutos de progreso. Usa Detener siempre que puedas.",
    )
    /**
     * The single %s is the subject of the sentence in both languages.
     */
    val powerQueued = Tr(
        "%s is waiting for a free spot and starts automatically.",
        "%s está esperando un hueco libre y se iniciará automáticamente.",
    )
    val sleep = Tr("Sleep", "Dormir")
    val wake = Tr("Wake up", "Despertar")
    val sleepTitle = Tr("Put the server to sleep?", "¿Poner el servidor a dormir?")
    val sleepBody = Tr(
        "The server stops and its files are kept. It wakes up when you start it again.",
        "El servidor se detiene y sus archivos se conservan. Se despierta cuando lo vuelvas a iniciar.",
    )

    // -- overview -----------------------------------------------------------

    val status = Tr("Status", "Estado")
    val resources = Tr("Resources", "Recursos")
    val cpu = Tr("CPU", "CPU")
    val memory = Tr("Memory", "Memoria")
    val disk = Tr("Disk", "Disco")
    val network = Tr("Network", "Red")
    val uptime = Tr("Uptime", "Tiempo encendido")
    /**
     * %% is the format escape for a literal percent sign; formatted with String.format and "42",
     * "100", this gives "42% of 100%" in English and "42 % de 100 %" in Spanish, which puts a
     * space before each sign.
     */
    val cpuNow = Tr("%s%% of %s%%", "%s %% de %s %%")
    val usedOf = Tr("%s of %s", "%s de %s")
    /**
     * Takes two %s values, the ↓ figure first and the ↑ figure second, each already followed by /s
     * here, so the arguments must not carry their own per-second unit.
     */
    val netNow = Tr("↓ %s/s · ↑ %s/s", "↓ %s/s · ↑ %s/s")
    /**
     * %d needs a whole number; under Java formatting, passing a String here throws instead of
     * printing.
     */
    val chartCpu = Tr("CPU use over the last %d samples", "Uso de CPU en las últimas %d muestras")
    val chartMemory = Tr(
        "Memory use over the last %d samples",
        "Uso de memoria en las últimas %d muestras",
    )
    val chartNetwork = Tr(
        "Network traffic over the last %d samples",
        "Tráfico de red en las últimas %d muestras",
    )
    val statsIdle = Tr(
        "Live numbers appear while the server is running.",
        "Los datos en vivo aparecen mientras el servidor está encendido.",
    )
    val details = Tr("Details", "Detalles")
    val plan = Tr("Plan", "Plan")
    val freeTier = Tr("Free", "Gratis")
    val paidTier = Tr("Paid", "De pago")
    val region = Tr("Region", "Región")
    val node = Tr("Node", "Nodo")
    val software = Tr("Software", "Software")
    val created = Tr("Created", "Creado")
    /**
     * The %s is a ready-made duration text placed mid-sentence, so it must read naturally after
     * "in" and "en".
     */
    val sleepsIn = Tr(
        "Sleeps in %s with nobody online",
        "Se dormirá en %s si no hay nadie conectado",
    )

    val lifecycleTitle = Tr("Working on your server", "Trabajando en tu servidor")
    /**
     * Takes a text, then the current step, then the total: "Waking up", 2 and 5 give "Waking up ·
     * step 2 of 5".
     */
    val lifecycleStep = Tr("%s · step %d of %d", "%s · paso %d de %d")
    val lifecycleQueue = Tr("Position %d in the queue", "Posición %d en la cola")
    val actionHibernating = Tr("Going to sleep", "Durmiéndose")
    val actionWaking = Tr("Waking up", "Despertando")
    val actionMigrating = Tr("Moving to another node", "Cambiando de nodo")
    val nodeProblem = Tr("Node problem: %s", "Problema en el nodo: %s")

    // -- console ------------------------------------------------------------

    val consoleLive = Tr("Live", "En vivo")
    val consoleConnecting = Tr("Connecting…", "Conectando…")
    /**
     * The first %d is the delay in seconds and the second is the attempt number, in the same order
     * in both languages: 5 and 3 give "Reconnecting in 5 s (attempt 3)".
     */
    val consoleReconnecting = Tr(
        "Reconnecting in %d s (attempt %d)",
        "Reconectando en %d s (intento %d)",
    )
    val consolePolling = Tr(
        "Live connection unavailable, refreshing every few seconds",
        "Sin conexión en vivo, se actualiza cada pocos segundos",
    )
    val consoleOffline = Tr(
        "The server is not running. Showing its latest log.",
        "El servidor no está encendido. Se muestra su último registro.",
    )
    val consoleEmpty = Tr("No console output yet.", "Todavía no hay salida en la consola.")
    /**
     * The Spanish example translates the message but keeps the command word say unchanged.
     */
    val commandHint = Tr("Type a command, e.g. say Hello", "Escribe un comando, p. ej. say Hola")
    val send = Tr("Send", "Enviar")
    val searchConsole = Tr("Search the console", "Buscar en la consola")
    val copyAll = Tr("Copy all", "Copiar todo")
    val historyHint = Tr("↑ ↓ for earlier commands", "↑ ↓ para comandos anteriores")

    // -- players ------------------------------------------------------------

    val recentPlayers = Tr("Players who joined", "Jugadores que han entrado")
    /**
     * Split with + like killBody; the Spanish first piece ends with "los " so the joined text
     * keeps its space.
     */
    val recentHint = Tr(
        "From the server's player cache: everyone who joined recently, not only those online now.",
        "Según la caché de jugadores del servidor: todos los que entraron hace poco, no solo los " +
            "conectados ahora.",
    )
    val operators = Tr("Operators", "Operadores")
    val whitelist = Tr("Whitelist", "Lista blanca")
    val banned = Tr("Banned", "Baneados")
    val playerName = Tr("Player name", "Nombre del jugador")
    val add = Tr("Add", "Añadir")
    val op = Tr("Make operator", "Hacer operador")
    val deop = Tr("Remove operator", "Quitar operador")
    val kick = Tr("Kick", "Expulsar")
    val ban = Tr("Ban", "Banear")
    val unban = Tr("Unban", "Desbanear")
    val removeFromWhitelist = Tr("Remove from whitelist", "Quitar de la lista blanca")
    val addToWhitelist = Tr("Add to whitelist", "Añadir a la lista blanca")
    val reason = Tr("Reason (optional)", "Motivo (opcional)")
    val banTitle = Tr("Ban %s?", "¿Banear a %s?")
    val banBody = Tr(
        "%s can't join the server until you unban them.",
        "%s no podrá entrar al servidor hasta que lo desbanees.",
    )
    /**
     * States the 1 to 16 letters, numbers or underscores rule in words; changing that rule means
     * changing both language texts.
     */
    val badPlayerName = Tr(
        "Player names have 1 to 16 letters, numbers or underscores.",
        "Los nombres de jugador tienen de 1 a 16 letras, números o guiones bajos.",
    )
    val emptyList = Tr("Nobody here yet.", "Todavía no hay nadie.")
    val chat = Tr("Chat", "Chat")
    val chatHint = Tr("Message everyone on the server", "Mensaje para todos en el servidor")
    val chatEmpty = Tr(
        "No chat messages in the recent log.",
        "No hay mensajes de chat en el registro reciente.",
    )
    /**
     * The %s holds the finished action in the same place in both languages.
     */
    val playerDone = Tr("Done: %s", "Hecho: %s")
    val needsRunning = Tr("Start the server to do this.", "Inicia el servidor para hacer esto.")

    // -- activity -----------------------------------------------------------

    val activityEmpty = Tr("No activity recorded yet.", "Todavía no hay actividad registrada.")
    val searchActivity = Tr("Filter by event", "Filtrar por evento")
    /**
     * The %s follows the word in both languages, so the name always comes last.
     */
    val by = Tr("by %s", "por %s")
}
