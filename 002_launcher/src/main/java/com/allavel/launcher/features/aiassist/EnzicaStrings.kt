/*
 * Holds the user-facing text for the Enzica assistant screens as constant pairs, grouped by
 * feature: the low-FPS check, the instance-change planner, community crash-fix sharing and the
 * config-file explainer. Nothing here is computed or changed at runtime; the object only exposes
 * fixed values that UI code reads. Many entries carry %d and %s placeholders, and each pair uses
 * the same specifiers in the same order in both languages, so one argument list fits either
 * language.
 */
package com.allavel.launcher.features.aiassist

import com.allavel.launcher.i18n.Tr

/**
 * Strings for the Enzica assistant UI, each given in English and Spanish,
 * kept in one place.
 */
object EnzicaStrings {
    // FPS menu entry + title.
    val fpsMenu = Tr("Why is my FPS low?", "¿Por qué van lentos mis FPS?")
    /**
     * This holds the same text as fpsMenu in both languages; it is a separate value, so the menu
     * label and the screen title can be changed independently.
     */
    val fpsTitle = Tr("Why is my FPS low?", "¿Por qué van lentos mis FPS?")

    // Input fact sheet.
    val fpsReading = Tr("Looking at your settings and mods…",
        "Revisando tus ajustes y mods…")
    val fpsFactsTitle = Tr("What the launcher found", "Lo que encontró el launcher")
    /**
     * This takes five arguments in this order: an integer, a string, an integer, a string and an
     * integer. The RAM slot takes a string, while the game-memory slot takes an integer. For
     * example, 8, "16384", 4096, a GPU text and 12 give "8 CPU cores · 16384 MB RAM · 4096 MB for
     * the game · … · 12 mods on".
     */
    val fpsFacts = Tr("%d CPU cores · %s MB RAM · %d MB for the game · %s · %d mods on",
        "%d núcleos de CPU · %s MB de RAM · %d MB para el juego · %s · %d mods activos")
    /**
     * This text can fill the GPU string slot of fpsFacts.
     */
    val fpsGpuUnknown = Tr("graphics card unknown", "tarjeta gráfica desconocida")
    val fpsFrameLogNote = Tr(
        "This reads settings and mods only; the game does not record frame times.",
        "Esto solo lee ajustes y mods; el juego no registra los tiempos de fotogramas.",
    )
    val fpsNoCauses = Tr(
        "Nothing obvious is slowing the game down. Enzica can still take a look.",
        "Nada evidente ralentiza el juego. Enzica puede echar un vistazo igualmente.",
    )

    // The main action and the results of applied fixes.
    val fpsAsk = Tr("Ask Enzica", "Preguntar a Enzica")
    val fpsCloseGame = Tr("Close the game first, then try again.",
        "Cierra primero el juego y vuelve a intentarlo.")
    /**
     * This is the past-tense result of a change and ends with a period, while fpsFixOption is the
     * card label for the same change and has no period. Both take the option name first and the
     * value second.
     */
    val fpsOptionSet = Tr("Set %s to %s.", "Se puso %s en %s.")
    /**
     * This takes the memory amount as an integer in MB, just like fpsFixMemory, so one number can
     * serve both the card label and the confirmation.
     */
    val fpsMemorySet = Tr("Game memory set to %d MB.", "Memoria del juego fijada en %d MB.")
    val fpsShadersOff = Tr("Shaders turned off.", "Shaders desactivados.")

    // Suggestion cards.
    val fpsFixOption = Tr("Set %s to %s", "Poner %s en %s")
    val fpsFixMemory = Tr("Give the game %d MB", "Dar %d MB al juego")
    val fpsFixShaders = Tr("Turn shaders off", "Desactivar los shaders")
    val fpsFixBoost = Tr("Open Performance boost", "Abrir Mejora de rendimiento")

    // "Ask Enzica to change this…" plan entry + flow.
    val changeMenu = Tr("Ask Enzica to change this…", "Pedir a Enzica que cambie esto…")
    val changeTitle = Tr("Ask Enzica to change this instance",
        "Pedir a Enzica que cambie esta instancia")
    val changeIntro = Tr(
        "Say what you want, for example \"add a minimap\" or \"remove shaders\". " +
            "Enzica makes a plan; nothing changes until you press Apply.",
        "Di lo que quieres, por ejemplo \"añade un minimapa\" o \"quita los " +
            "shaders\". Enzica hace un plan; nada cambia hasta que pulses Aplicar.",
    )
    val changePlaceholder = Tr("What should change?", "¿Qué debe cambiar?")
    val changePlan = Tr("Make a plan", "Hacer un plan")
    val changeConfirmTitle = Tr("Review the plan", "Revisa el plan")
    /**
     * This describes two actions: applying one step at a time, and applying everything through
     * changeApplyAll.
     */
    val changeConfirmNote = Tr(
        "Each step is checked by the launcher. Pressing a step applies only that step.",
        "El launcher comprueba cada paso. Al pulsar un paso se aplica solo ese paso.",
    )
    val changeNoSteps = Tr(
        "Enzica found nothing it can safely change for this request.",
        "Enzica no encontró nada que pueda cambiar con seguridad para esta petición.",
    )
    /**
     * The single integer is the number of steps in the plan.
     */
    val changeApplyAll = Tr("Apply all %d steps", "Aplicar los %d pasos")
    val changeProblems = Tr("Left out", "Omitido")
    /**
     * The first placeholder is the mod that will be installed, and the second is the text shown
     * after "by".
     */
    val changeInstall = Tr("Install %s (by %s)", "Instalar %s (de %s)")
    val changeRemove = Tr("Remove %s", "Quitar %s")
    val changeRemoved = Tr("Removed %s.", "Se quitó %s.")

    // Community crash-fix knowledge base (anonymous sharing + lookups).
    val kbSettingsTitle = Tr("Crash fix sharing", "Compartir arreglos de fallos")
    val kbShare = Tr("Share fixes that worked", "Compartir arreglos que funcionaron")
    val kbShareHint = Tr(
        "After a fix stops a crash, send an anonymous report: the error type, " +
            "public mod ids, Minecraft version and loader. No names, paths or logs.",
        "Cuando un arreglo detiene un fallo, envía un informe anónimo: tipo de " +
            "error, ids públicos de mods, versión de Minecraft y cargador. Sin " +
            "nombres, rutas ni registros.",
    )
    val kbFixesTitle = Tr(
        "Fixes other players reported",
        "Arreglos que informaron otros jugadores",
    )
    val kbFixesNote = Tr(
        "These come from other players, not from the launcher. Check each one before you apply it.",
        "Vienen de otros jugadores, no del launcher. Revisa cada uno antes de aplicarlo.",
    )
    val kbCommunity = Tr("Community-reported by %d players", "Informado por %d jugadores de la comunidad")
    val kbConfirmTitle = Tr("Apply a community fix?", "¿Aplicar un arreglo de la comunidad?")
    /**
     * This takes one string and then one integer, the report count, in the same order in both
     * languages.
     */
    val kbConfirmText = Tr(
        "Other players reported this fix (%s, %d reports). It has not been checked by Allavel. Apply it?",
        "Otros jugadores informaron de este arreglo (%s, %d informes). Allavel no " +
            "lo ha comprobado. ¿Aplicarlo?",
    )
    /**
     * The integer is the number of crash reports for the mod combination.
     */
    val predictTitle = Tr(
        "Players reported crashes with this mod combination (%d reports)",
        "Jugadores informaron de fallos con esta combinación de mods (%d informes)",
    )
    val predictNote = Tr(
        "Community reports, not a guarantee. You can still install it.",
        "Informes de la comunidad, no una garantía. Aun así puedes instalarlo.",
    )

    // Guided config-file explainer.
    val cfgMenu = Tr("Explain a config file…", "Explicar un archivo de configuración…")
    val cfgTitle = Tr("Explain a config file", "Explicar un archivo de configuración")
    val cfgIntro = Tr(
        "Pick a file from this instance's config folder. Enzica explains what it does. Nothing is changed.",
        "Elige un archivo de la carpeta config de esta instancia. Enzica explica " +
            "qué hace. No se cambia nada.",
    )
    val cfgNone = Tr(
        "This instance has no config files yet. Start the game once.",
        "Esta instancia aún no tiene archivos de configuración. Inicia el juego una vez.",
    )
    /**
     * The string placeholder comes first, and the note after it is fixed text.
     */
    val cfgShown = Tr(
        "%s (start of the file; secret-looking values hidden)",
        "%s (inicio del archivo; valores que parecen secretos ocultos)",
    )
    val cfgExplain = Tr("Explain this config", "Explicar esta configuración")
}
