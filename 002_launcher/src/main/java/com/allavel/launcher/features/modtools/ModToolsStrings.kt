/*
 * Holds the user-facing texts of the mod tools feature as constants, each built from an English
 * string and a Spanish string passed to Tr in that order. The groups cover the mod check screen,
 * issue descriptions, fix labels, settings, the performance boost screen, unified search and
 * update notifications. In every entry both strings carry the same %s and %d placeholders in the
 * same order, so one argument list fits either language.
 */
package com.allavel.launcher.features.modtools

import com.allavel.launcher.i18n.Tr

/**
 * As a Kotlin object, each value is created once, on first use of the object, and the same
 * instance is shared by every caller.
 */
object ModToolsStrings {
    // Check screen.
    val checkTitle = Tr("Problems found in %s", "Problemas encontrados en %s")
    val checkIntro = Tr(
        "These mods will probably keep the game from starting or make it crash.",
        "Estos mods probablemente impedirán que el juego arranque o harán que falle.",
    )
    val checkAllFixed = Tr("Everything looks good now.", "Ahora todo parece correcto.")

    // Issue descriptions.
    val missingDependency = Tr("%s is missing", "Falta %s")
    /**
     * Two %s slots; the Spanish text keeps them in the English order, with the second one inside
     * the parentheses.
     */
    val missingDependencyBody = Tr("Required by %s (%s).", "Lo necesita %s (%s).")
    val wrongLoader = Tr("%s is not a %s mod", "%s no es un mod de %s")
    val wrongLoaderBody = Tr("%s is made for %s.", "%s está hecho para %s.")
    val wrongMinecraft = Tr("%s is for a different Minecraft version", "%s es para otra versión de Minecraft")
    /**
     * The three %s slots follow the English wording: the mod, the Minecraft version it needs, then
     * this instance's version. The Spanish text keeps that order.
     */
    val wrongMinecraftBody = Tr(
        "%s needs Minecraft %s; this instance is %s.",
        "%s necesita Minecraft %s; esta instancia es %s.",
    )
    val duplicate = Tr("%s is installed twice", "%s está instalado dos veces")
    /**
     * The first %s follows "Keeping" and the second follows "also found", in both languages.
     */
    val duplicateBody = Tr("Keeping %s; also found %s.", "Se conserva %s; también se encontró %s.")
    val incompatible = Tr("%s and %s don't work together", "%s y %s no funcionan juntos")
    /**
     * Three %s slots: the declaring mod, the mod it breaks, then a parenthesised value. The
     * Spanish text keeps that order.
     */
    val incompatibleBody = Tr("%s declares it breaks %s (%s).", "%s declara que no es compatible con %s (%s).")
    /**
     * Unlike most entries, the version slot here is %d, so it expects a whole number rather than
     * text.
     */
    val javaTooOld = Tr("Java %d is too old", "Java %d es demasiado antiguo")
    val javaTooOldBody = Tr("%s needs Java %d or newer.", "%s necesita Java %d o posterior.")
    /**
     * Has no placeholder, and its wording reads as a subject for the %s of javaTooOldBody.
     */
    val javaTooOldMinecraft = Tr("This Minecraft version", "Esta versión de Minecraft")

    // Fix labels.
    val javaNoFix = Tr(
        "Choose Java %d in the instance settings (Advanced launch options).",
        "Elige Java %d en los ajustes de la instancia (Opciones de inicio avanzadas).",
    )
    val fixInstall = Tr("Install %s", "Instalar %s")
    /**
     * Three slots, with the middle %s following "by". fixInstallFromNoAuthor drops that "by %s"
     * part, so it takes two values instead of three.
     */
    val fixInstallFrom = Tr("Install %s by %s (%s)", "Instalar %s de %s (%s)")
    val fixInstallFromNoAuthor = Tr("Install %s (%s)", "Instalar %s (%s)")
    val fixSearch = Tr("Search Modrinth for %s", "Buscar %s en Modrinth")
    /**
     * Has no placeholder and ends in a single ellipsis character rather than three dots.
     */
    val findingSource = Tr("Finding the source…", "Buscando el origen…")
    val fixDisable = Tr("Disable %s", "Desactivar %s")
    val fixJava = Tr("Use Java %d", "Usar Java %d")
    val launchAnyway = Tr("Launch anyway", "Iniciar de todos modos")
    val dontCheck = Tr("Don't check this instance", "No revisar esta instancia")
    val play = Tr("Play", "Jugar")
    val fixFailed = Tr("Couldn't apply the fix: %s", "No se pudo aplicar el arreglo: %s")

    // Settings.
    val checkSetting = Tr("Check mods before playing", "Revisar los mods antes de jugar")
    /**
     * The %d slot is the count in the sentence, so it needs a whole number.
     */
    val checkAgain = Tr("Check %d skipped instances again", "Volver a revisar %d instancias omitidas")
    val checkSettingHint = Tr(
        "Look for missing dependencies and incompatible mods when you press Play.",
        "Busca dependencias que faltan y mods incompatibles al pulsar Jugar.",
    )

    // Performance boost.
    val boostMenu = Tr("Performance boost", "Mejorar rendimiento")
    val boostTitle = Tr("Performance boost for %s", "Mejorar el rendimiento de %s")
    /**
     * Two %s slots that sit side by side before the version wording, in the same order in both
     * languages.
     */
    val boostIntro = Tr(
        "Optimization mods for %s %s. Versions are picked for this instance.",
        "Mods de optimización para %s %s. Las versiones se eligen para esta instancia.",
    )
    val boostLoading = Tr("Finding compatible versions…", "Buscando versiones compatibles…")
    val boostVanilla = Tr(
        "Optimization mods need a mod loader. Change this instance to Fabric, Quilt, NeoForge or Forge first.",
        "Los mods de optimización necesitan un loader. Cambia antes esta instancia a Fabric, Quilt, NeoForge o Forge.",
    )
    val skipInstalled = Tr("Already installed", "Ya instalado")
    /**
     * The only skip reason with a slot, a single %s.
     */
    val skipConflict = Tr("Conflicts with %s", "Entra en conflicto con %s")
    val skipNoVersion = Tr(
        "No version for this Minecraft version and loader",
        "No hay versión para esta versión de Minecraft y loader",
    )
    val skipNotNeeded = Tr("Not needed", "No es necesario")
    val memoryTitle = Tr("Memory", "Memoria")
    /**
     * Four slots in the order %s, %s, %d, %s, so the third value must be a whole number while the
     * others are text.
     */
    val memoryAdvice = Tr(
        "Set maximum memory to %s (now %s; %d mods, %s of RAM).",
        "Poner la memoria máxima en %s (ahora %s; %d mods, %s de RAM).",
    )
    /**
     * The %s slot comes before the %d count, matching the order in memoryAdvice.
     */
    val memoryOk = Tr(
        "Maximum memory (%s) is already right for this instance (%d mods).",
        "La memoria máxima (%s) ya es adecuada para esta instancia (%d mods).",
    )
    val flagsAdvice = Tr(
        "Use tuned garbage collector flags (G1, Aikar-style).",
        "Usar parámetros ajustados del recolector de basura (G1, estilo Aikar).",
    )
    val flagsCustom = Tr(
        "You have your own JVM arguments, so flags are not suggested.",
        "Tienes tus propios argumentos de JVM, así que no se sugieren parámetros.",
    )
    val boostApply = Tr("Apply", "Aplicar")
    val boostNothing = Tr(
        "Nothing to add: this instance already has these optimizations.",
        "Nada que añadir: esta instancia ya tiene estas optimizaciones.",
    )
    val boostApplied = Tr("Settings updated for %s", "Ajustes actualizados para %s")

    // Unified search.
    val allSources = Tr("All sources", "Todas las fuentes")
    val bothSources = Tr("Both", "Ambas")
    val unifiedHint = Tr("Search Modrinth and CurseForge", "Busca en Modrinth y CurseForge")
    /**
     * Both languages use the identical "%s: %s" pattern, so only the values passed in differ.
     */
    val sourceFailed = Tr("%s: %s", "%s: %s")
    val curseforgeOff = Tr(
        "CurseForge isn't available yet, showing Modrinth only.",
        "CurseForge aún no está disponible; solo se muestra Modrinth.",
    )

    // Update notifications.
    val forInstance = Tr("For %s", "Para %s")
    val open = Tr("Open", "Abrir")
    /**
     * Only the plural form has a slot. updatesOne is a separate fixed singular text with no
     * placeholder.
     */
    val updatesBadge = Tr("%d updates", "%d actualizaciones")
    val updatesOne = Tr("1 update", "1 actualización")
    /**
     * Two %d slots: the update count first, then the instance count.
     */
    val updatesFound = Tr(
        "%d updates available in %d instances",
        "%d actualizaciones disponibles en %d instancias",
    )

    /**
     * A fixed "1" with a single %s slot. updatesFoundOne covers larger counts and puts its %d
     * before the %s.
     */
    val updateFoundSingle = Tr("1 update available for %s", "1 actualización disponible para %s")
    val updatesFoundOne = Tr(
        "%d updates available for %s",
        "%d actualizaciones disponibles para %s",
    )
    val review = Tr("Review", "Revisar")
    val updatesSettingTitle = Tr("Update notifications", "Avisos de actualizaciones")
    val updatesSetting = Tr("Check for updates in the background", "Buscar actualizaciones en segundo plano")
    val updatesSettingHint = Tr(
        "On start and every 6 hours, mods and modpacks of every instance (locked mods are skipped).",
        "Al iniciar y cada 6 horas, mods y modpacks de cada instancia (se omiten los mods bloqueados).",
    )
    val updatesLastRun = Tr("Last check: %s", "Última comprobación: %s")
    val checkNow = Tr("Check now", "Comprobar ahora")

    val modsCard = Tr("Mod tools", "Herramientas de mods")
}
