/*
 * Holds the user-facing texts of the AI assistant feature as constant English and Spanish pairs,
 * grouped by screen: errors, the consent dialog, the chat screen, the crash helper with its local
 * findings and fix results, the modpack builder and page translation. Kotlin creates each value
 * once, when the object is first accessed, and callers only read it afterwards. Texts with
 * placeholders use java.util.Formatter specifiers. Whatever fills them must pass arguments in the
 * order and type each specifier expects, and the same arguments must fit both languages.
 */
package com.allavel.launcher.features.aiassist

import com.allavel.launcher.i18n.Tr

/**
 * Every text the AI Assist feature shows, English first and Spanish second.
 */
object AiAssistStrings {

    // --- errors -------------------------------------------------------------

    val notSignedIn = Tr(
        "Sign in to your Allavel account (Settings › Accounts) to use Enzica.",
        "Inicia sesión con tu cuenta Allavel (Ajustes › Cuentas) para usar Enzica.",
    )
    val quotaExceeded = Tr(
        "Today's Enzica quota is used up. It resets at 00:00 UTC.",
        "Se ha agotado la cuota diaria de Enzica. Se renueva a las 00:00 UTC.",
    )
    val rateLimited = Tr(
        "Too many Enzica requests right now. Try again in a minute.",
        "Demasiadas solicitudes a Enzica ahora mismo. Inténtalo de nuevo en un minuto.",
    )
    val timeout =
        Tr("Enzica did not answer in time. Try again.", "Enzica no respondió a tiempo. Inténtalo de nuevo.")
    val tooLarge = Tr("The request is too large for Enzica.", "La solicitud es demasiado grande para Enzica.")
    /**
     * This text and the next each take one %s for the reason. The same single argument has to read
     * correctly inside both the English and the Spanish sentence.
     */
    val unavailable = Tr("Enzica is unavailable: %s", "Enzica no está disponible: %s")
    val failed = Tr("Enzica request failed: %s", "La solicitud a Enzica falló: %s")
    val badAnswer = Tr(
        "Enzica returned an answer the launcher could not use. Try again.",
        "Enzica devolvió una respuesta que el launcher no puede usar. Inténtalo de nuevo.",
    )

    // --- consent ------------------------------------------------------------

    val consentTitle = Tr("Send this to Enzica?", "¿Enviar esto a Enzica?")
    /**
     * The pieces joined by + form one string, so each piece but the last ends in a space; dropping
     * that space would glue the last word of one piece to the first word of the next.
     */
    val consentBody = Tr(
        "The text below is sent to Enzica (assistant.example) with your Allavel account " +
            "and counts towards your daily quota. Access tokens, session IDs, your user folder " +
            "and e-mail addresses are removed. You are asked only once for this feature.",
        "El texto de abajo se envía a Enzica (assistant.example) con tu cuenta Allavel " +
            "y cuenta para tu cuota diaria. Se eliminan los tokens de acceso, los ID de sesión, " +
            "tu carpeta de usuario y las direcciones de correo. Solo se te pregunta una vez para " +
            "esta función.",
    )
    val send = Tr("Send", "Enviar")
    val cancel = Tr("Cancel", "Cancelar")

    // --- chat screen --------------------------------------------------------

    val aiOutputNote = Tr(
        "Written by AI: it can be wrong. Fixes run only when you click them.",
        "Escrito por IA: puede equivocarse. Los arreglos solo se aplican cuando haces clic.",
    )
    val askAi = Tr("Ask Enzica", "Preguntar a Enzica")

    // --- crash helper -------------------------------------------------------

    val explainCrash = Tr("Explain this crash", "Explicar este fallo")
    val crashTitle = Tr("Crash help", "Ayuda con el fallo")
    val reading = Tr("Reading the crash…", "Leyendo el fallo…")
    val asking = Tr("Asking Enzica…", "Preguntando a Enzica…")
    val localFindings = Tr("What the launcher found", "Lo que encontró el launcher")
    val noLocalFindings = Tr(
        "No known crash pattern was found. Enzica can look at the report.",
        "No se encontró ningún patrón de fallo conocido. Enzica puede revisar el informe.",
    )
    /**
     * Both arguments are the same because this label is a name, not a phrase to translate.
     */
    val aiExplanation = Tr("Enzica", "Enzica")
    val likelyCulprit = Tr("Likely culprit: %s", "Causa probable: %s")
    val suggestedFixes = Tr("Suggested fixes", "Arreglos sugeridos")
    /**
     * %d must get an integer. For 3 the English reads "3 suggestion(s) from the AI were ignored…",
     * and the "(s)" covers singular and plural without a branch on the count.
     */
    val rejectedFixes = Tr(
        "%d suggestion(s) from the AI were ignored because they are not allowed actions.",
        "Se ignoraron %d sugerencia(s) de la IA porque no son acciones permitidas.",
    )
    val apply = Tr("Apply", "Aplicar")
    val applied = Tr("Done", "Hecho")
    val relaunch = Tr("Relaunch", "Volver a iniciar")

    // labels for the fix actions
    val fixDisable = Tr("Disable %s", "Desactivar %s")
    val fixUpdate = Tr("Update %s", "Actualizar %s")
    val fixInstall = Tr("Install %s from Modrinth", "Instalar %s desde Modrinth")
    /**
     * \$ keeps the dollar sign literal, so Kotlin leaves %1$s as text instead of starting a string
     * template. %1$s is the copy being removed and %2$s the one kept, e.g. ("a-1.2.jar",
     * "a-1.3.jar") gives "Remove duplicate a-1.2.jar (keep a-1.3.jar)".
     */
    val fixRemoveDuplicate = Tr("Remove duplicate %1\$s (keep %2\$s)", "Quitar el duplicado %1\$s (conservar %2\$s)")

    // provenance for AI-suggested fixes
    val fromAi = Tr("AI suggestion", "Sugerencia de la IA")

    // --- local findings -----------------------------------------------------

    val findingMissing = Tr("Missing dependency: %s", "Falta una dependencia: %s")
    /**
     * The first argument is the mod that has the requirement and the second is what it needs.
     * ("foo", "bar") reads "foo needs bar".
     */
    val findingMissingBy = Tr("%1\$s needs %2\$s", "%1\$s necesita %2\$s")
    val findingMixin = Tr(
        "A mixin of %s failed to apply (the mod is broken or does not fit this version).",
        "Un mixin de %s no se pudo aplicar (el mod está roto o no es para esta versión).",
    )
    val findingIncompatible = Tr("Incompatible mods: %s", "Mods incompatibles: %s")
    /**
     * %1$s is the Java version the mod needs and %2$s the one the game used. Both are %s, so
     * versions can be passed as text: ("21", "17") gives "a mod needs Java 21, the game ran on
     * Java 17."
     */
    val findingJava = Tr(
        "Wrong Java version: a mod needs Java %1\$s, the game ran on Java %2\$s. " +
            "Change Java in the instance settings.",
        "Versión de Java incorrecta: un mod necesita Java %1\$s y el juego usó Java %2\$s. " +
            "Cambia Java en los ajustes de la instancia.",
    )
    /**
     * %s sits directly after "memory" with no space, so the argument has to bring its own leading
     * space. " (2048 MB)" yields "ran out of memory (2048 MB)."
     */
    val findingMemory = Tr(
        "The game ran out of memory%s. Give it more memory in the instance settings " +
            "or remove heavy mods.",
        "El juego se quedó sin memoria%s. Asígnale más memoria en los ajustes de la instancia " +
            "o quita mods pesados.",
    )
    /**
     * %2$d requires an integer, not a string. ("foo", 2) gives "foo is installed 2 times."
     */
    val findingDuplicate = Tr("%1\$s is installed %2\$d times.", "%1\$s está instalado %2\$d veces.")

    // --- fix results and details --------------------------------------------

    val modGone = Tr("%s is no longer in the mods folder.", "%s ya no está en la carpeta de mods.")
    val disabledMod = Tr("Disabled %s.", "Se desactivó %s.")
    val removedDuplicate = Tr("Moved %s to the trash.", "Se movió %s a la papelera.")
    val noUpdate = Tr(
        "No update for %s is available for this Minecraft version and loader.",
        "No hay actualización de %s para esta versión de Minecraft y este loader.",
    )
    /**
     * The mod name comes first and the new version second: ("foo", "1.4") gives "Updated foo to
     * 1.4."
     */
    val updatedMod = Tr("Updated %1\$s to %2\$s.", "Se actualizó %1\$s a %2\$s.")
    /**
     * A single space separates name and version, so ("foo", "1.4") becomes "Installed foo 1.4."
     */
    val installedProject = Tr("Installed %1\$s %2\$s.", "Se instaló %1\$s %2\$s.")
    val loadingDetails = Tr("Loading details…", "Cargando detalles…")
    val detailsFailed = Tr(
        "Could not load the details, so this fix is unavailable: %s",
        "No se pudieron cargar los detalles, así que este arreglo no está disponible: %s",
    )
    val byAuthor = Tr("by %s", "de %s")
    val sourceModrinth = Tr("source: Modrinth", "fuente: Modrinth")
    val sourceInstalled = Tr("source: installed file %s", "fuente: archivo instalado %s")
    val versionLabel = Tr("version %s", "versión %s")
    val requiredByMetadata = Tr(
        "Listed as a required dependency of %s on Modrinth.",
        "Figura como dependencia obligatoria de %s en Modrinth.",
    )
    val aboutFinding = Tr("About: %s", "Sobre: %s")
    val noCrashText = Tr("There is no crash report or log to look at.", "No hay informe de fallo ni registro que revisar.")

    // --- modpack builder ----------------------------------------------------

    val buildWithAi = Tr("Build with AI", "Crear con IA")
    val builderTitle = Tr("Build a modpack with AI", "Crear un modpack con IA")
    val builderSubtitle = Tr(
        "Describe the pack; every suggestion is checked on Modrinth before you review it.",
        "Describe el pack; cada sugerencia se comprueba en Modrinth antes de que la revises.",
    )
    val builderEntryBody = Tr(
        "Describe what you want and Enzica picks mods from Modrinth for a new instance.",
        "Describe lo que quieres y Enzica elige mods de Modrinth para una instancia nueva.",
    )
    val describe = Tr("What should the pack be like?", "¿Cómo debería ser el pack?")
    val describeHint = Tr(
        "e.g. light tech pack with better performance, minimap and storage",
        "p. ej. pack ligero de tecnología con mejor rendimiento, minimapa y almacenamiento",
    )
    val minecraftVersion = Tr("Minecraft version", "Versión de Minecraft")
    val loader = Tr("Loader", "Loader")
    val suggest = Tr("Suggest mods", "Sugerir mods")
    /**
     * The count is the number of suggestions being checked, and it must be an integer because of
     * %d.
     */
    val resolving = Tr("Checking %d suggestions on Modrinth…", "Comprobando %d sugerencias en Modrinth…")
    val packName = Tr("Instance name", "Nombre de la instancia")
    /**
     * Both arguments are integers, selected count first and total second. (12, 15) reads "12 of 15
     * mods selected".
     */
    val selectedMods = Tr("%1\$d of %2\$d mods selected", "%1\$d de %2\$d mods seleccionados")
    val addsDependencies = Tr("Adds: %s", "Añade: %s")
    val dropped = Tr("Left out (%d)", "Descartados (%d)")
    val createInstance = Tr("Create instance", "Crear instancia")
    /**
     * The mod count comes before the instance name here, while packInstalled below takes the name
     * first and the count second. Swapping them would put a string into %d and fail formatting.
     */
    val installingPack = Tr("Installing %1\$d mods into %2\$s", "Instalando %1\$d mods en %2\$s")
    val packInstalled = Tr("%1\$s is ready with %2\$d files.", "%1\$s está lista con %2\$d archivos.")
    val openInstance = Tr("Open", "Abrir")

    // dropped-suggestion reasons
    val notOnModrinth = Tr("not found on Modrinth", "no está en Modrinth")
    val notAMod = Tr("not a mod", "no es un mod")
    /**
     * The Minecraft version goes first and the loader second: ("1.20.1", "Fabric") gives "no
     * version for Minecraft 1.20.1 with Fabric".
     */
    val noVersionFor = Tr(
        "no version for Minecraft %1\$s with %2\$s",
        "no hay versión para Minecraft %1\$s con %2\$s",
    )
    /**
     * The argument is the limit itself, not the number of suggestions. A limit of 50 reads "over
     * the limit of 50 mods".
     */
    val overLimit = Tr("over the limit of %d mods", "supera el límite de %d mods")
    val missingDependency = Tr("needs %s, which has no compatible version", "necesita %s, que no tiene versión compatible")
    val incompatibleWith = Tr("incompatible with %s", "incompatible con %s")
    val nothingResolved = Tr(
        "None of the suggestions could be used. Try a different description, version or loader.",
        "No se pudo usar ninguna sugerencia. Prueba otra descripción, versión o loader.",
    )
    /**
     * %s receives the names of the extra mods that installing would now add, as one already joined
     * string, since there is a single placeholder.
     */
    val packChanged = Tr(
        "Modrinth changed since you reviewed the list: installing now would also add %s. " +
            "Nothing was installed; review the pack again.",
        "Modrinth cambió desde que revisaste la lista: instalar ahora añadiría también %s. " +
            "No se instaló nada; vuelve a revisar el pack.",
    )
    val startOver = Tr("Start over", "Empezar de nuevo")

    // --- translation --------------------------------------------------------

    val translate = Tr("Translate", "Traducir")
    /**
     * %s is filled with the name of the target language.
     */
    val translatedTo = Tr("Translated to %s", "Traducido a %s")
    val translating = Tr("Translating…", "Traduciendo…")
    val machineTranslation = Tr("Machine translation", "Traducción automática")
    val showOriginal = Tr("Show original", "Ver original")
    val showTranslation = Tr("Show translation", "Ver traducción")
    /**
     * This text has no placeholder, so it stays the same whatever portion was translated.
     */
    val partialTranslation = Tr("Only the first part was translated (the page is long).", "Solo se tradujo la primera parte (la página es larga).")
    val nothingToTranslate = Tr("There is no text to translate.", "No hay texto que traducir.")
}
