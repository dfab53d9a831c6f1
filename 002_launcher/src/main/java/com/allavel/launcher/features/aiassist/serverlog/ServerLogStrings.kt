/*
 * Holds fixed English and Spanish text for the server-log analysis screen and for nine kinds of
 * log finding: EULA, port, Java, memory, lag, plugin dependencies, plugin load, plugin runtime
 * errors and plugin API version. Each finding kind has a title, a detail and a fix. Each text uses
 * the same placeholders in both languages, so either language is filled with the same arguments.
 * Only some titles and details take placeholders, and no fix takes any.
 */
package com.allavel.launcher.features.aiassist.serverlog

import com.allavel.launcher.i18n.Tr

/**
 * English and Spanish strings for the server-log feature.
 */
object ServerLogStrings {

    val title: Tr = Tr("Analyze server log", "Analizar el registro del servidor")
    val analyze: Tr = Tr("Analyze log", "Analizar registro")

    /**
     * None of these status messages takes an argument.
     */
    val reading: Tr = Tr(
        "Reading the log…",
        "Leyendo el registro…",
    )

    /**
     * Covers the case where no log exists yet, which differs from nothingFound, where a log was
     * read but matched no known problem.
     */
    val noLog: Tr = Tr(
        "This server has no log yet. Start it once and try again.",
        "Este servidor aún no tiene registro. Inícialo una vez e inténtalo de nuevo.",
    )

    val nothingFound: Tr = Tr(
        "No known problem was found in the log. Enzica can read it.",
        "No se encontró ningún problema conocido en el registro. Enzica puede leerlo.",
    )

    /** Source label above the evidence card. */
    val source: Tr = Tr("Log: %s", "Registro: %s")

    /** Evidence label — the words frame the redacted log line. */
    val evidence: Tr = Tr("Log line: %s", "Línea del registro: %s")

    /**
     * Takes no argument, unlike source and evidence just above, which each need one %s: the log's
     * source and a redacted log line.
     */
    val ask: Tr = Tr("Ask Enzica about this log", "Preguntar a Enzica sobre este registro")

    val close: Tr = Tr("Close", "Cerrar")


    // ── Detector findings: titles/details frame parameters; fixes are static prose ──

    val eulaTitle: Tr = Tr(
        "The server EULA is not accepted",
        "No se ha aceptado el EULA del servidor",
    )
    val eulaDetail: Tr = Tr(
        "A Minecraft server only starts after you accept Mojang's EULA.",
        "Un servidor de Minecraft solo arranca después de aceptar el EULA de Mojang.",
    )
    /**
     * Fix texts have no placeholder and no literal percent sign, so they read the same whether or
     * not they pass through formatting.
     */
    val eulaFix: Tr = Tr(
        "Open eula.txt in the server folder, read the EULA, and set eula=true.",
        "Abre eula.txt en la carpeta del servidor, lee el EULA y pon eula=true.",
    )

    /**
     * Unlike depsTitle or loadTitle, this title takes no argument.
     */
    val portTitle: Tr = Tr(
        "The server port is already in use",
        "El puerto del servidor ya está en uso",
    )
    val portDetail: Tr = Tr(
        "Another program, or another copy of this server, is using the port.",
        "Otro programa, u otra copia de este servidor, está usando el puerto.",
    )
    val portFix: Tr = Tr(
        "Stop the other server, or change server-port in server.properties.",
        "Detén el otro servidor o cambia server-port en server.properties.",
    )

    val javaTitle: Tr = Tr(
        "The server needs a newer Java",
        "El servidor necesita una versión más reciente de Java",
    )
    /** PARAMETER %s: the required Java major version, or "?" when unreadable. */
    val javaDetail: Tr = Tr(
        "The server or a plugin was built for Java %s or newer than the Java running it.",
        "El servidor o un plugin se compiló para Java %s o superior, más nuevo que el Java que lo ejecuta.",
    )
    val javaFix: Tr = Tr(
        "Choose a newer Java for this server in its settings, or use older plugins.",
        "Elige un Java más reciente para este servidor en sus ajustes o usa plugins más antiguos.",
    )

    val memoryTitle: Tr = Tr(
        "The server ran out of memory",
        "El servidor se quedó sin memoria",
    )
    val memoryDetail: Tr = Tr(
        "Java could not get more memory for the server.",
        "Java no pudo obtener más memoria para el servidor.",
    )
    val memoryFix: Tr = Tr(
        "Give the server more memory in its settings, and lower view-distance.",
        "Dale más memoria al servidor en sus ajustes y baja view-distance.",
    )

    /** PARAMETER %d: warnings count; detail %d: worst lag in ms. */
    val lagTitle: Tr = Tr(
        "The server fell behind %d times",
        "El servidor se retrasó %d veces",
    )
    /**
     * The 20 ticks per second is fixed text, not a parameter. Only the %d is filled, with the
     * worst lag in milliseconds, so 2500 gives "worst: 2500 ms behind".
     */
    val lagDetail: Tr = Tr(
        "It could not keep up with 20 ticks per second (worst: %d ms behind). Players see lag.",
        "No pudo mantener 20 ticks por segundo (peor caso: %d ms de retraso). Los jugadores notan lag.",
    )
    /**
     * The lag finding's numbers come only from the title and detail placeholders. This advice is
     * the same every time.
     */
    val lagFix: Tr = Tr(
        "Lower view-distance and simulation-distance, pre-generate the world, or add Lithium or Paper.",
        "Baja view-distance y simulation-distance, pregenera el mundo o añade Lithium o Paper.",
    )

    /** PARAMETER %s: the missing-dependency names. */
    val depsTitle: Tr = Tr(
        "Plugin dependency missing: %s",
        "Falta la dependencia de un plugin: %s",
    )
    /**
     * Stays general because the missing names appear only through the title's %s.
     */
    val depsDetail: Tr = Tr(
        "A plugin needs another plugin that is not installed, so it did not load.",
        "Un plugin necesita otro plugin que no está instalado, por lo que no se cargó.",
    )
    val depsFix: Tr = Tr(
        "Install the missing plugin in the plugins folder and restart, or remove the plugin that needs it.",
        "Instala el plugin que falta en la carpeta plugins y reinicia, o quita el plugin que lo necesita.",
    )

    /** PARAMETER %s: the plugin names. */
    val loadTitle: Tr = Tr(
        "Plugin failed to load: %s",
        "Un plugin no se cargó: %s",
    )
    /**
     * Points the user to the lines after the error instead of naming a cause, since the title
     * supplies only plugin names.
     */
    val loadDetail: Tr = Tr(
        "The lines after the error say why: a missing dependency, a wrong server version or a broken config.",
        "Las líneas después del error dicen por qué: falta una dependencia, versión del servidor incorrecta o configuración dañada.",
    )
    val loadFix: Tr = Tr(
        "Update the plugin for this server version, and check its dependencies.",
        "Actualiza el plugin a la versión de este servidor y revisa sus dependencias.",
    )

    /**
     * Takes one %s after the colon, like depsTitle and loadTitle, though no parameter note is
     * attached to it.
     */
    val eventTitle: Tr = Tr(
        "Plugin errors while running: %s",
        "Errores de plugins en ejecución: %s",
    )
    val eventDetail: Tr = Tr(
        "These plugins threw errors in event handlers or tasks; the server keeps running but those features fail.",
        "Estos plugins lanzaron errores en eventos o tareas; el servidor sigue, pero esas funciones fallan.",
    )
    val eventFix: Tr = Tr(
        "Update the named plugin; if it started after adding another plugin, test with one removed.",
        "Actualiza el plugin indicado; si empezó al añadir otro plugin, prueba quitando uno.",
    )

    val apiTitle: Tr = Tr(
        "A plugin is for a newer server version",
        "Un plugin es para una versión más nueva del servidor",
    )
    /** PARAMETER %s: the API version the server reported. */
    val apiDetail: Tr = Tr(
        "A plugin was built for a newer server API (%s) than this server runs.",
        "Un plugin se creó para una API del servidor más nueva (%s) que la de este servidor.",
    )
    /**
     * Like every other fix, this text takes no argument.
     */
    val apiFix: Tr = Tr(
        "Download the plugin version for this Minecraft version, or update the server.",
        "Descarga la versión del plugin para esta versión de Minecraft o actualiza el servidor.",
    )
}
