/*
 * Holds the user-facing text for the performance features as Tr pairs, English first and Spanish
 * second. The texts are grouped by feature: memory-pick reasons, garbage collector choice, memory
 * warnings, startup profiler, launch health, background downloads, mirror setting, preparing on
 * hover and graphics driver checks. Many entries are format patterns with %s or %d placeholders
 * that callers fill. The phase and problem functions map enum values to their labels. The object
 * holds only vals and has no mutable state.
 */
package com.allavel.launcher.features.perf

import com.allavel.launcher.i18n.Tr

/**
 * Bilingual text for the performance features.
 */
internal object PerfStrings {
    /**
     * Each English text and its Spanish text take the same placeholders in the same order, so keep
     * both in step when editing either.
     */
    val title = Tr("Performance", "Rendimiento")

    // Why the memory pick is what it is.
    val reasonVanilla = Tr("No mods: %s is plenty", "Sin mods: %s es suficiente")
    /**
     * The count comes first as %d and the memory amount second as %s; the order of the arguments
     * must follow this.
     */
    val reasonMods = Tr("%d mods: %s to start with", "%d mods: %s para empezar")
    /**
     * The placeholder names what adds the extra gigabyte; the +1 GB is fixed text, not an
     * argument.
     */
    val reasonForge = Tr("%s keeps more in memory: +1 GB", "%s guarda más en memoria: +1 GB")
    val reasonShaders = Tr("Shaders are installed: +1 GB", "Hay shaders instalados: +1 GB")
    /**
     * The first %s is the capped amount and the second is the installed RAM, so a call needs two
     * formatted sizes in that order.
     */
    val reasonCapped = Tr("Capped at %s so your PC keeps enough (%s installed)",
        "Limitado a %s para que a tu PC le quede suficiente (%s instalados)")
    val reasonFits = Tr("Fits in your %s of RAM", "Cabe en tus %s de RAM")

    // GC tuning.
    val gcZgc = Tr(
        "Generational ZGC for a large heap on Java %d (very short pauses)",
        "ZGC generacional para una memoria grande con Java %d (pausas muy cortas)"
    )
    /**
     * Unlike gcZgc, this has no placeholder, so it needs no Java version.
     */
    val gcG1 = Tr(
        "Tuned G1 garbage collector (shorter pauses than the default)",
        "Recolector G1 ajustado (pausas más cortas que el predeterminado)"
    )

    /**
     * One %s for the chosen amount; this entry and the two after it are the warnings about a
     * manual memory setting.
     */
    val warnTooMuchForPc = Tr(
        "%s leaves too little memory for your system: it may start swapping and stutter.",
        "%s deja muy poca memoria al sistema: puede empezar a usar el disco y dar tirones."
    )
    /**
     * The chosen amount comes first and the estimated need second, the reverse of how recommended
     * shows only the need.
     */
    val warnFarAboveNeed = Tr(
        "%s is far more than this instance needs (about %s): garbage collection pauses get longer.",
        "%s es mucho más de lo que necesita esta instancia (unos %s): las pausas del recolector se alargan."
    )
    val warnBelowNeed = Tr(
        "%s may be too little for this instance (about %s recommended).",
        "%s puede ser poco para esta instancia (se recomiendan unos %s)."
    )
    val recommended = Tr("Recommended: %s", "Recomendado: %s")

    val useAmount = Tr("Use %s", "Usar %s")

    /**
     * This is a full sentence with no placeholder.
     */
    val autoApplied = Tr(
        "While this instance uses the launcher default, it gets the recommended amount at launch.",
        "Mientras esta instancia use el valor del launcher, recibe la cantidad recomendada al iniciar."
    )

    /**
     * smartDefaults and smartFlags are setting labels, each followed by its hint text.
     */
    val smartDefaults = Tr("Recommended memory for instances on the default", "Memoria recomendada para instancias con el valor predeterminado")
    val smartDefaultsHint = Tr(
        "Instances without their own memory setting get the smart pick at launch.",
        "Las instancias sin ajuste de memoria propio reciben la elección inteligente al iniciar."
    )
    val smartFlags = Tr("Recommended garbage collector flags", "Opciones recomendadas del recolector de basura")
    val smartFlagsHint = Tr(
        "Added to launches without JVM arguments of their own.",
        "Se añaden a los inicios sin argumentos de JVM propios."
    )

    // Memory warning during play.
    val heapLowSuggest = Tr(
        "%s is close to its memory limit (%s of %s in use). Save your game; %s is suggested next time.",
        "%s está cerca de su límite de memoria (%s de %s en uso). Guarda la partida; se sugieren %s para la próxima vez."
    )
    /**
     * Takes the same first three arguments as heapLowSuggest (name, amount in use, limit) but
     * drops the fourth, the suggested amount.
     */
    val heapLow = Tr(
        "%s is close to its memory limit (%s of %s in use). Save your game and close other programs.",
        "%s está cerca de su límite de memoria (%s de %s en uso). Guarda la partida y cierra otros programas."
    )
    /**
     * Fills in the same suggested amount as the last placeholder of heapLowSuggest.
     */
    val useMemoryNextTime = Tr("Use %s next time", "Usar %s la próxima vez")
    /**
     * Two sizes: the peak in use after garbage collection, then the limit.
     */
    val lastSession = Tr(
        "Last session: up to %s of %s in use after garbage collection.",
        "Última sesión: hasta %s de %s en uso tras la recolección de basura."
    )
    val ranLow = Tr("It ran low on memory.", "Se quedó corta de memoria.")
    val heapInGame = Tr("Memory warning in the game", "Aviso de memoria en el juego")
    val heapInGameHint = Tr(
        "Also show it in game with the Lumora Client.",
        "Mostrarlo también en el juego con Lumora Client."
    )

    // Startup profiler.
    val startupTook = Tr("Last startup: %s", "Último arranque: %s")
    /**
     * The English and Spanish texts are the same word here.
     */
    val phaseLoader = Tr("Loader", "Loader")
    val phaseModsFound = Tr("Mods found", "Mods encontrados")
    val phaseGameInit = Tr("Game start", "Inicio del juego")
    val phaseWindow = Tr("Window", "Ventana")
    val phaseLoaded = Tr("Resources loaded", "Recursos cargados")
    val slowestMods = Tr("Slowest mods to load", "Mods que más tardan en cargar")
    /**
     * Has no placeholder and appears in place of the slowest-mods list.
     */
    val noModTimes = Tr(
        "Fabric and Quilt don't log per-mod times; compare startups after changing mods instead.",
        "Fabric y Quilt no registran tiempos por mod; compara los arranques tras cambiar mods."
    )
    /**
     * Two %s arguments: the time difference first, then the detail shown in parentheses.
     */
    val slower = Tr("%s slower than usual (%s).", "%s más lento de lo habitual (%s).")
    val addedSince = Tr("Added since the fastest startup: %s", "Añadidos desde el arranque más rápido: %s")

    /**
     * The when lists all five StartupPhase values with no else branch, so adding a phase to the
     * enum stops compilation until a label is mapped here.
     */
    fun phase(phase: StartupPhase): Tr = when (phase) {
        StartupPhase.LOADER -> phaseLoader
        StartupPhase.MODS_FOUND -> phaseModsFound
        StartupPhase.GAME_INIT -> phaseGameInit
        StartupPhase.WINDOW -> phaseWindow
        StartupPhase.LOADED -> phaseLoaded
    }

    // Launch health summary.
    val healthOne = Tr("1 problem", "1 problema")
    /**
     * healthOne writes the count of one into the text itself, while healthMany takes the count as
     * %d; the choice between them depends on the count.
     */
    val healthMany = Tr("%d problems", "%d problemas")
    val healthLowDiskShort = Tr("Low disk", "Poco disco")
    val healthMissing = Tr("Missing dependencies: %d", "Dependencias que faltan: %d")
    val healthConflicts = Tr("Conflicts: %d", "Conflictos: %d")
    val healthOther = Tr("Wrong loader, version or Java: %d", "Loader, versión o Java incorrectos: %d")
    /**
     * Not the same as healthLowDiskShort: this one takes the free space as %s, while the short
     * form has no placeholder.
     */
    val healthLowDisk = Tr("Low disk space: %s free", "Poco espacio en disco: %s libres")

    // Yield to running game.
    val whilePlaying = Tr(
        "While a game runs, background downloads",
        "Mientras hay un juego abierto, las descargas en segundo plano"
    )
    /**
     * whilePlaying is only the first half of a sentence, finished by either whilePlayingLimit or
     * whilePlayingPause depending on the chosen mode.
     */
    val whilePlayingLimit = Tr("are limited to the speed below", "se limitan a la velocidad de abajo")
    val whilePlayingPause = Tr(
        "wait until it closes (files already started finish at that speed)",
        "esperan a que se cierre (los archivos ya empezados terminan a esa velocidad)"
    )

    // Mirror.
    val mirror = Tr("Mirror address", "Dirección del espejo")
    /**
     * The hint describes an empty field as a valid value, so an empty entry should not be reported
     * with mirrorInvalid.
     */
    val mirrorHint = Tr(
        "Leave empty for the Lumora mirror. Only files with a known checksum come from a mirror.",
        "Déjalo vacío para usar el espejo de Lumora. Solo se descargan de un espejo los archivos con una suma de verificación conocida."
    )
    val mirrorInvalid = Tr("Enter an https:// address without a query or #.", "Escribe una dirección https:// sin parámetros ni #.")

    // Verify / prepare on hover.
    val preVerifyHover = Tr("Get ready when pointing at an instance", "Preparar al señalar una instancia")
    val preVerifyHoverHint = Tr(
        "Off: only when an instance page opens.",
        "Desactivado: solo al abrir la página de una instancia."
    )

    // Graphics drivers.
    val gpuTitle = Tr("Graphics drivers", "Controladores gráficos")
    val gpuChecking = Tr("Checking the graphics drivers…", "Comprobando los controladores gráficos…")
    val gpuNone = Tr("No graphics adapter details are available on this system.", "Este sistema no da detalles del adaptador gráfico.")
    val gpuIgnored = Tr("Warning turned off for this driver.", "Aviso desactivado para este controlador.")
    val gpuDriverPage = Tr("Get drivers", "Obtener controladores")
    val gpuDontWarn = Tr("Don't warn again", "No volver a avisar")

    /**
     * The %s is the adapter name; gpuGeneric, gpuSoftware and gpuOutdated are the long forms of
     * the three DriverProblem labels below.
     */
    val gpuGeneric = Tr(
        "%s uses a generic display driver: Minecraft may not start or run very slowly. Install your graphics card maker's driver.",
        "%s usa un controlador de pantalla genérico: Minecraft puede no iniciarse o ir muy lento. Instala el controlador del fabricante de tu tarjeta gráfica."
    )
    val gpuSoftware = Tr(
        "Graphics run in software (%s): the game will be very slow. Install or enable your graphics driver.",
        "Los gráficos se procesan por software (%s): el juego irá muy lento. Instala o activa tu controlador gráfico."
    )
    /**
     * The adapter comes first and, second, a value shown in parentheses.
     */
    val gpuOutdated = Tr(
        "The %s driver is old (%s). Updating it often fixes crashes and low frame rates.",
        "El controlador de %s es antiguo (%s). Actualizarlo suele arreglar fallos y FPS bajos."
    )
    /**
     * The %s names what crashed, not the adapter, unlike the other gpu warnings.
     */
    val gpuCrash = Tr(
        "%s crashed because the graphics driver could not provide OpenGL. Updating the driver usually fixes this.",
        "%s falló porque el controlador gráfico no pudo ofrecer OpenGL. Actualizar el controlador suele solucionarlo."
    )

    val problemGeneric = Tr("Generic driver: install the maker's driver.", "Controlador genérico: instala el del fabricante.")
    val problemSoftware = Tr("Software rendering: very slow.", "Renderizado por software: muy lento.")
    /**
     * Gives the two-year age in the text itself, while gpuOutdated passes its value in as an
     * argument.
     */
    val problemOutdated = Tr("More than two years old: an update is recommended.", "Tiene más de dos años: se recomienda actualizarlo.")

    /**
     * Covers all three DriverProblem values with no else branch, so a new problem type must get a
     * label here before the code compiles.
     */
    fun problem(problem: DriverProblem): Tr = when (problem) {
        DriverProblem.GENERIC -> problemGeneric
        DriverProblem.SOFTWARE -> problemSoftware
        DriverProblem.OUTDATED -> problemOutdated
    }
}
