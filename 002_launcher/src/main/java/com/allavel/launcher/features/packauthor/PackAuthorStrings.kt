package com.allavel.launcher.features.packauthor

import com.allavel.launcher.i18n.Tr

/**
 * Every entry gives the same text in English and Spanish. Both must carry the same format
 * specifiers with the same types, because the same arguments are passed whichever language is
 * shown.
 */
object PackAuthorStrings {
    val menuItem            = Tr(en = "Client and server packs…",       es = "Packs de cliente y servidor…")
    val title               = Tr(en = "Client and server packs",        es = "Packs de cliente y servidor")
    val intro               = Tr(
        en = "Mark once where each mod belongs. Both packs are built from this instance with the same version number; unmarked mods follow the detected side.",
        es = "Marca una vez dónde va cada mod. Los dos packs se crean desde esta instancia con el mismo número de versión; los mods sin marcar siguen el lado detectado.",
    )
    val sideClient          = Tr(en = "Client",                         es = "Cliente")
    val sideServer          = Tr(en = "Server",                         es = "Servidor")
    val sideBoth            = Tr(en = "Both",                           es = "Ambos")
    val sideAuto            = Tr(en = "Detected: %s",                   es = "Detectado: %s")
    val clearMark           = Tr(en = "Use the detected side",          es = "Usar el lado detectado")
    val reasonAuthor        = Tr(en = "marked by you",                  es = "marcado por ti")
    /**
     * The first argument is the client pack count and the second the server pack count. The \$
     * escape keeps Kotlin from reading $ as a string template, so the text holds the positional
     * specifier %1$d, not an interpolated value.
     */
    val counts              = Tr(
        en = "%1\$d mods in the client pack, %2\$d in the server pack",
        es = "%1\$d mods en el pack de cliente, %2\$d en el de servidor",
    )
    val clientFormat        = Tr(en = "Client pack format",             es = "Formato del pack de cliente")
    val formatEnzpack       = Tr(en = "Allavel pack (.enzpack)",        es = "Pack de Allavel (.enzpack)")
    val build               = Tr(en = "Build both packs",               es = "Crear los dos packs")
    val pickFolder          = Tr(en = "Choose where to save both packs", es = "Elige dónde guardar los dos packs")
    /**
     * This quotes two settings by name inside escaped double quotes. The quoted names must match
     * those settings' own labels in each language, or the hint points at nothing.
     */
    val needsBetas          = Tr(
        en = "Turn on \"Export instances\" and \"Server packs\" in Settings › Beta features first.",
        es = "Activa primero \"Exportar instancias\" y \"Packs de servidor\" en Ajustes › Funciones beta.",
    )

    // ── Updates: versions, changelogs and testers ──────────
    val lastRelease         = Tr(en = "Last release: %s",                          es = "Última versión publicada: %s")
    val version             = Tr(en = "Version",                                   es = "Versión")
    val badVersion          = Tr(
        en = "\"%s\" cannot be used as a version: use letters, digits, dots, hyphens or plus signs.",
        es = "\"%s\" no sirve como versión: usa letras, dígitos, puntos, guiones o signos más.",
    )
    val exists              = Tr(
        en = "%s already exists in that folder. Choose another folder or version.",
        es = "%s ya existe en esa carpeta. Elige otra carpeta u otra versión.",
    )
    val stageClient         = Tr(en = "Building the client pack",                  es = "Creando el pack de cliente")
    val stageServer         = Tr(en = "Building the server pack",                  es = "Creando el pack de servidor")
    /**
     * There are two string arguments, in that order. Positional indexes let a translation reorder
     * them without changing what callers pass.
     */
    val taskTitle           = Tr(en = "Packs of %1\$s %2\$s",                      es = "Packs de %1\$s %2\$s")
    /**
     * The first argument is the version and the next two fill the "and" pair. All three are taken
     * with %s, so any value is accepted and printed through its string form.
     */
    val released            = Tr(
        en = "Version %1\$s is ready: %2\$s and %3\$s.",
        es = "La versión %1\$s está lista: %2\$s y %3\$s.",
    )
    val changelogSince      = Tr(en = "Changes since %s.",                         es = "Cambios desde %s.")
    val changelogGame       = Tr(en = "Minecraft and loader: %1\$s → %2\$s",       es = "Minecraft y loader: %1\$s → %2\$s")
    val changelogAdded      = Tr(en = "Added",                                     es = "Añadido")
    val changelogUpdated    = Tr(en = "Updated",                                   es = "Actualizado")
    val changelogRemoved    = Tr(en = "Removed",                                   es = "Quitado")
    val changelogOtherFiles = Tr(
        en = "%d other files changed (configs, resource packs, shaders).",
        es = "Cambiaron %d archivos más (configuraciones, paquetes de recursos, shaders).",
    )
    val changelogNoChanges  = Tr(en = "No mod changes.",                           es = "Sin cambios de mods.")
    val changelogButton     = Tr(en = "Changelog…",                                es = "Registro de cambios…")
    val changelogTitle      = Tr(en = "Changelog",                                 es = "Registro de cambios")
    val changelogFrom       = Tr(en = "From",                                      es = "Desde")
    val changelogTo         = Tr(en = "To",                                        es = "Hasta")
    val changelogSave       = Tr(en = "Save as Markdown…",                         es = "Guardar como Markdown…")
    val changelogNeedsTwo   = Tr(
        en = "Publish at least two versions to compare them.",
        es = "Publica al menos dos versiones para compararlas.",
    )
    val publishBeta         = Tr(
        en = "Publish as a beta (only testers get it)",
        es = "Publicar como beta (solo la reciben los probadores)",
    )
    val betaChip            = Tr(en = "Beta",                                      es = "Beta")
    val promote             = Tr(en = "Promote to everyone",                       es = "Pasar a todos")
    /**
     * This takes %d, unlike the %s versions elsewhere in this file, so the argument must be an
     * integral number. Under java.util.Formatter rules, a string or floating value here makes
     * formatting throw.
     */
    val promoted            = Tr(
        en = "Version %d is now everyone's latest version.",
        es = "La versión %d es ahora la última para todos.",
    )
    val testerMark          = Tr(en = "beta tester",                               es = "probador de betas")
    val getBetas            = Tr(en = "Get beta versions",                         es = "Recibir versiones beta")
    val getBetasHint        = Tr(
        en = "Try the owner's beta versions before everyone else. Turning this off offers the latest stable version again.",
        es = "Prueba las versiones beta del propietario antes que los demás. Al desactivarlo se vuelve a ofrecer la última versión estable.",
    )

    // ── Anonymous stats and ratings ─────────────────────
    val analyticsButton   = Tr(en = "Analytics",                                            es = "Estadísticas")
    val analyticsTitle    = Tr(en = "Analytics of %s",                                      es = "Estadísticas de %s")
    val lastWeeks         = Tr(en = "Last %d weeks",                                        es = "Últimas %d semanas")
    val lastWeek          = Tr(en = "Last week",                                            es = "Semana pasada")
    val installs          = Tr(en = "Installs: %d",                                         es = "Instalaciones: %d")
    val window            = Tr(
        en = "From %1\$s to %2\$s (whole weeks, updated once a day)",
        es = "Del %1\$s al %2\$s (semanas completas, se actualiza una vez al día)",
    )
    val activePlayersTitle = Tr(en = "Active players",                                      es = "Jugadores activos")
    val activePlayers      = Tr(
        en = "Active players: %1\$d last week, %2\$d in the last 4 weeks",
        es = "Jugadores activos: %1\$d la semana pasada, %2\$d en las últimas 4 semanas",
    )
    val ratingTitle       = Tr(en = "Rating",                                               es = "Valoración")
    /**
     * The threshold arrives as an argument, so this text follows whatever number the caller
     * passes.
     */
    val notEnoughData     = Tr(
        en = "not enough data yet (shown from %d people)",
        es = "aún no hay datos suficientes (se muestra a partir de %d personas)",
    )
    val otherVersions     = Tr(en = "Other versions",                                       es = "Otras versiones")
    val membersLine       = Tr(
        en = "Members: %1\$d (%2\$d beta testers)",
        es = "Miembros: %1\$d (%2\$d probadores de betas)",
    )
    val perVersion        = Tr(en = "Sessions and crashes per version",                     es = "Sesiones y fallos por versión")
    /**
     * Arguments 1, 2 and 4 are integral counts for %d. Argument 3 is %s, so the caller formats
     * that value itself before passing it.
     */
    val versionRow        = Tr(
        en = "%1\$d sessions · %2\$d crashes (%3\$s) · %4\$d players",
        es = "%1\$d sesiones · %2\$d fallos (%3\$s) · %4\$d jugadores",
    )
    val ratingLine        = Tr(
        en = "Rating: %1\$s from %2\$d members",
        es = "Valoración: %1\$s de %2\$d miembros",
    )
    val noRatings         = Tr(en = "No ratings yet.",                                      es = "Aún no hay valoraciones.")
    /**
     * The member threshold is passed in, as in notEnoughData.
     */
    val noPlayData        = Tr(
        en = "Not enough play data yet: a version is shown once %d members who turned on anonymous play statistics played it.",
        es = "Aún no hay datos de juego suficientes: una versión aparece cuando la han jugado %d miembros que activaron las estadísticas anónimas de juego.",
    )
    /**
     * The "5" here is literal text, not an argument. If the threshold passed to notEnoughData or
     * noPlayData changes, this sentence no longer matches it and must be edited in both languages.
     */
    val privacyNote       = Tr(
        en = "Aggregated counts only, from at least 5 people, rounded: you never see who played, crashed or rated what.",
        es = "Solo recuentos agregados de al menos 5 personas, redondeados: nunca ves quién jugó, a quién le falló ni qué valoró.",
    )
    val yourRating        = Tr(en = "Your rating",                                          es = "Tu valoración")
    /**
     * This also states a fixed 5, so it has to stay in step with privacyNote and with the number
     * shown by notEnoughData.
     */
    val ratingHint        = Tr(
        en = "The owner sees only a rounded average, once at least 5 members rated.",
        es = "El propietario solo ve una media redondeada, cuando al menos 5 miembros han valorado.",
    )
    val clearRating       = Tr(en = "Clear rating",                                         es = "Borrar valoración")
    val sharePlayStats    = Tr(
        en = "Share anonymous play statistics with pack authors",
        es = "Compartir estadísticas anónimas de juego con los autores de packs",
    )
    val sharePlayStatsHint = Tr(
        en = "After each game of a shared instance you joined, only its version and whether it crashed are sent. Applies to every shared instance you joined.",
        es = "Tras cada partida de una instancia compartida a la que te uniste solo se envían su versión y si falló. Se aplica a todas las instancias compartidas a las que te uniste.",
    )
}
