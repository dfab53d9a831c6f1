/*
 * Holds English/Spanish text pairs for the alternatives UI, with English first. title and
 * downloads take one %s argument, and rating takes a %.1f average then a %d count, so callers must
 * supply matching arguments.
 */
package com.allavel.launcher.features.modwatch

import com.allavel.launcher.i18n.Tr

/** Strings ES↔EN de las alternativas. */
object AlternativeStrings {
    val show = Tr("Alternatives", "Alternativas")
    val hide = Tr("Hide alternatives", "Ocultar alternativas")
    val title = Tr(
        "Similar mods with a build for %s",
        "Mods parecidos con versión para %s",
    )
    val none = Tr(
        "No similar mods found for this version.",
        "No se encontraron mods parecidos para esta versión.",
    )
    val useInstead = Tr("Use instead", "Usar en su lugar")
    val chosen = Tr("Will be installed", "Se instalará")
    val rating = Tr("%.1f★ (%d)", "%.1f★ (%d)")
    val downloads = Tr("%s downloads", "%s descargas")
}
