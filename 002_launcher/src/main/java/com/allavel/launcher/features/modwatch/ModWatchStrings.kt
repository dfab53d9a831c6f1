/*
 * Holds the watch feature's user-facing texts, each built as a Tr from an English text and a
 * Spanish text; several carry format placeholders.
 */
package com.allavel.launcher.features.modwatch

import com.allavel.launcher.i18n.Tr

/** Locuciones de las vigilancias. */
object ModWatchStrings {
    val watch = Tr("Notify me", "Avisarme")
    val watching = Tr("Watching", "Vigilando")
    /**
     * The %d placeholder takes an integer count, so it needs a numeric argument.
     */
    val watchAll = Tr("Notify me about all %d", "Avisarme de los %d")
    val watchHint = Tr(
        "The launcher checks every few hours and tells you when %s has a build for %s.",
        "El launcher lo comprueba cada pocas horas y te avisa cuando %s tenga una versión para %s.",
    )
    /**
     * Three %s placeholders appear in the same order in both languages.
     */
    val found = Tr("%s now supports %s %s", "%s ya funciona en %s %s")
    val upgrade = Tr("Upgrade…", "Cambiar versión…")

    /** La pantalla de mods vigilados. */
    val title = Tr("Watched mods", "Mods vigilados")
    /**
     * Quotes the label of watch, so renaming that button means editing both texts here.
     */
    val empty = Tr(
        "Nothing watched. In the version upgrade wizard, \"Notify me\" on a mod without a build for the new version adds it here.",
        "No vigilas nada. En el asistente de cambio de versión, \"Avisarme\" en un mod sin versión para la nueva versión lo añade aquí.",
    )
    val waiting = Tr("Waiting for %s %s", "Esperando %s %s")
    /**
     * Takes three %s values, the last one following "since"/"desde".
     */
    val available = Tr("Available for %s %s since %s", "Disponible para %s %s desde %s")
    val remove = Tr("Stop watching", "Dejar de vigilar")
    val lastCheck = Tr("Last checked %s", "Última comprobación %s")
    val checkNow = Tr("Check now", "Comprobar ahora")
    val undoPick = Tr("Undo", "Deshacer")
}
