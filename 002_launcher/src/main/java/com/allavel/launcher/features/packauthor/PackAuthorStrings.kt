package com.allavel.launcher.features.packauthor

import com.allavel.launcher.i18n.Tr

/**
 * Every entry gives the same text in English and Spanish. Both must carry the same format
 * specifiers with the same types, because the same arguments are passed whichever language is
 * shown.
 */
object PackAuthorStrings {
    val menuItem            = Tr(EN = "Client and server packs…",       ES = "Packs de cliente y servidor…")
    val title               = Tr(EN = "Client and server packs",        ES = "Packs de cliente y servidor")
    val intro               = Tr(
        EN = "Mark once where each mod belongs. Both packs are built from this instance with the same version number; unmarked mods follow the detected side.",
        ES = "Marca una vez dónde va cada mod. Los dos packs se crean desde esta instancia con el mismo número de versión; los mods sin marcar siguen el lado detectado.",
    )
    val sideClient          = Tr(EN = "Client",                         ES = "Cliente")
    val sideServer          = Tr(EN = "Server",                         ES = "Servidor")
    val sideBoth            = Tr(EN = "Both",                           ES = "Ambos")
    val sideAuto            = Tr(EN = "Detected: %s",                   ES = "Detectado: %s")
    val clearMark           = Tr(EN = "Use the detected side",          ES = "Usar el lado detectado")
    val reasonAuthor        = Tr(EN = "marked by you",                  ES = "marcado por ti")
    /**
     * The first argument is the client pack count and the second the server pack count. The \$
     * escape keeps Kotlin from reading $ as a string template, so the text holds the positional
     * specifier %1$d, not an interpolated value.
     */
    val counts              = Tr(
        EN = "%1\$d mods in the client pack, %2\$d in the server pack",
        ES = "%1\$d mods en el pack de cliente, %2\$d en el de servidor",
    )
    val clientFormat        = Tr(EN = "Client pack format",             ES = "Formato del pack de cliente")
    val formatEnzpack       = Tr(EN = "Allavel pack (.enzpack)",        ES = "Pack de Allavel (.enzpack)")
    val build               = Tr(EN = "Build both packs",               ES = "Crear los dos packs")
    val pickFolder          = Tr(EN = "Choose where to save both packs", ES = "Elige dónde guardar los dos packs")
    /**
     * This quotes two settings by name inside escaped double quotes. The quoted names must match
     * those settings' own labels in each language, or the hint points at nothing.
     */
    val needsBetas          = Tr(
        EN = "Turn on \"Export instances\" and \"Server packs\" in Settings › Beta features first.",
        ES = "Activa primero \"Exportar instancias\" y \"Packs de servidor\" en Ajustes › Funciones beta.",
    )

    // ── Updates: versions, changelogs and testers ──────────
    val lastRelease         = Tr(EN = "Last release: %s",                          ES = "Última versión publicada: %s")
    val badVersion          = Tr(
        EN = "\"%s\" cannot be used as a version: use letters, digits, dots, hyphens or plus signs.",
        ES = "\"%s\" no sirve como versión: usa letras, dígitos, puntos, guiones o signos más.",
    )
    val exists              = Tr(
        EN = "%s already exists in that folder. Choose another folder or version.",
        ES = "%s ya existe en esa carpeta. Elige otra carpeta u otra versión.",
    )
    val stageClient         = Tr(EN = "Building the client pack",                  ES = "Creando el pack de cliente")
    val stageServer         = Tr(EN = "Building the server pack",                  ES = "Creando el pack de servidor")
    /**
     * There are two string arguments, in that order. Positional indexes let a translation reorder
     * them without changing what callers pass.
     */
    val taskTitle           = Tr(EN = "Packs of %1\$s %2\$s",                      ES = "Packs de %1\$s %2\$s")
    /**
     * The first argument is the version and the next two fill the "and" pair. All three are taken
     * with %s, so any value is accepted and printed through its string form.
     */
    val released            = Tr(
        EN = "Version %1\$s is ready: %2\$s and %3\$s.",
        ES = "La versión %1\$s está lista: %2\$s y %3\$s.",
    )
    val changelogSince      = Tr(EN = "Changes since %s.",                         ES = "Cambios desde %s.")
    val changelogGame       = Tr(EN = "Minecraft and loader: %1\$s → %2\$s",       ES = "Minecraft y loader: %1\$s → %2\$s")
    val changelogAdded      = Tr(EN = "Added",                                     ES = "Añadido")
    val changelogUpdated    = Tr(EN = "Updated",                                   ES = "Actualizado")
    val changelogRemoved    = Tr(EN = "Removed",                                   ES = "Quitado")
    val changelogOtherFiles = Tr(
        EN = "%d other files changed (configs, resource packs, shaders).",
        ES = "Cambiaron %d archivos más (configuraciones, paquetes de recursos, shaders).",
    )
    val changelogNoChanges  = Tr(EN = "No mod changes.",                           ES = "Sin cambios de mods.")
    val changelogButton     = Tr(EN = "Changelog…",                                ES = "Registro de cambios…")
    val changelogTitle      = Tr(EN = "Changelog",                                 ES = "Registro de cambios")
    val changelogFrom       = Tr(EN = "From",                                      ES = "Desde")
    val changelogTo         = Tr(EN = "To",                                        ES = "Hasta")
    val changelogSave       = Tr(EN = "Save as Markdown…",                         ES = "Guardar como Markdown…")
    val changelogNeedsTwo   = Tr(
        EN = "Publish at least two versions to compare them.",
        ES = "Publica al menos dos versiones para compararlas.",
    )
    val publishBeta         = Tr(
        EN = "Publish as a beta (only testers get it)",
        ES = "Publicar como beta (solo la reciben los probadores)",
    )
    val betaChip            = Tr(EN = "Beta",                                      ES = "Beta")
    val promote             = Tr(EN = "Promote to everyone",                       ES = "Pasar a todos")
    /**
     * This takes %d, unlike the %s versions elsewhere in this file, so the argument must be an
     * integral number. Under java.util.Formatter rules, a string or floating value here makes
     * formatting throw.
     */
    val promoted            = Tr(
        EN = "Version %d is now everyone's latest version.",
        ES = "La versión %d es ahora la última para todos.",
    )
    val testerMark          = Tr(EN = "beta tester",                               ES = "probador de betas")
    val getBetas            = Tr(EN = "Get beta versions",                         ES = "Recibir versiones beta")
    val getBetasHint        = Tr(
        EN = "Try the owner's beta versions before everyone else. Turning this off offers the latest stable version again.",
        ES = "Prueba las versiones beta del propietario antes que los demás. Al desactivarlo se vuelve a ofrecer la última versión estable.",
    )

    // ── Anonymous stats and ratings ─────────────────────
    val analyticsButton   = Tr(EN = "Analytics",                                            ES = "Estadísticas")
    val analyticsTitle    = Tr(EN = "Analytics of %s",                                      ES = "Estadísticas de %s")
    val lastWeeks         = Tr(EN = "Last %d weeks",                                        ES = "Últimas %d semanas")
    val lastWeek          = Tr(EN = "Last week",                                            ES = "Semana pasada")
    val installs          = Tr(EN = "Installs: %d",                                         ES = "Instalaciones: %d")
    val window            = Tr(
        EN = "From %1\$s to %2\$s (whole weeks, updated once a day)",
        ES = "Del %1\$s al %2\$s (semanas completas, se actualiza una vez al día)",
    )
    val activePlayersTitle = Tr(EN = "Active players",                                      ES = "Jugadores activos")
    val activePlayers      = Tr(
        EN = "Active players: %1\$d last week, %2\$d in the last 4 weeks",
        ES = "Jugadores activos: %1\$d la semana pasada, %2\$d en las últimas 4 semanas",
    )
    val ratingTitle       = Tr(EN = "Rating",                                               ES = "Valoración")
    /**
     * The threshold arrives as an argument, so this text follows whatever number the caller
     * passes.
     */
    val notEnoughData     = Tr(
        EN = "not enough data yet (shown from %d people)",
        ES = "aún no hay datos suficientes (se muestra a partir de %d personas)",
    )
    val otherVersions     = Tr(EN = "Other versions",                                       ES = "Otras versiones")
    val membersLine       = Tr(
        EN = "Members: %1\$d (%2\$d beta testers)",
        ES = "Miembros: %1\$d (%2\$d probadores de betas)",
    )
    val perVersion        = Tr(EN = "Sessions and crashes per version",                     ES = "Sesiones y fallos por versión")
    /**
     * Arguments 1, 2 and 4 are integral counts for %d. Argument 3 is %s, so the caller formats
     * that value itself before passing it.
     */
    val versionRow        = Tr(
        EN = "%1\$d sessions · %2\$d crashes (%3\$s) · %4\$d players",
        ES = "%1\$d sesiones · %2\$d fallos (%3\$s) · %4\$d jugadores",
    )
    val ratingLine        = Tr(
        EN = "Rating: %1\$s from %2\$d members",
        ES = "Valoración: %1\$s de %2\$d miembros",
    )
    val noRatings         = Tr(EN = "No ratings yet.",                                      ES = "Aún no hay valoraciones.")
    /**
     * The member threshold is passed in, as in notEnoughData.
     */
    val noPlayData        = Tr(
        EN = "Not enough play data yet: a version is shown once %d members who turned on anonymous play statistics played it.",
        ES = "Aún no hay datos de juego suficientes: una versión aparece cuando la han jugado %d miembros que activaron las estadísticas anónimas de juego.",
    )
    /**
     * The "5" here is literal text, not an argument. If the threshold passed to notEnoughData or
     * noPlayData changes, this sentence no longer matches it and must be edited in both languages.
     */
    val privacyNote       = Tr(
        EN = "Aggregated counts only, from at least 5 people, rounded: you never see who played, crashed or rated what.",
        ES = "Solo recuentos agregados de al menos 5 personas, redondeados: nunca ves quién jugó, a quién le falló ni qué valoró.",
    )
    val yourRating        = Tr(EN = "Your rating",                                          ES = "Tu valoración")
    /**
     * This also states a fixed 5, so it has to stay in step with privacyNote and with the number
     * shown by notEnoughData.
     */
    val ratingHint        = Tr(
        EN = "The owner sees only a rounded average, once at least 5 members rated.",
        ES = "El propietario solo ve una media redondeada, cuando al menos 5 miembros han valorado.",
    )
    val clearRating       = Tr(EN = "Clear rating",                                         ES = "Borrar valoración")
    val sharePlayStats    = Tr(
        EN = "Share anonymous play statistics with pack authors",
        ES = "Compartir estadísticas anónimas de juego con los autores de packs",
    )
    val sharePlayStatsHint = Tr(
        EN = "After each game of a shared instance you joined, only its version and whether it crashed are sent. Applies to every shared instance you joined.",
        ES = "Tras cada partida de una instancia compartida a la que te uniste solo se envían su versión y si falló. Se aplica a todas las instancias compartidas a las que te uniste.",
    )
}
