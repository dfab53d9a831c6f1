/*
 * Holds the English and Spanish wording, in that order, for the step that installs performance
 * mods into a new instance; several strings carry format placeholders whose count and order
 * callers must match.
 */
package com.allavel.launcher.features.modtools.boost

import com.allavel.launcher.i18n.Tr

/** User-facing copy of the new-instance boost step. */
object NewInstanceBoostStrings {
    val option =
        Tr("Install performance mods (Sodium, Lithium, …)", "Instalar mods de rendimiento (Sodium, Lithium, …)")
    val optionBody =
        Tr(
            "The optimization mods of the performance boost that have a version for this Minecraft " +
                "version and work with the Allavel Client, with their dependencies.",
            "Los mods de optimización del impulso de rendimiento que tienen versión para esta versión " +
                "de Minecraft y funcionan con el Allavel Client, con sus dependencias.",
        )
    val optionNeedsFabric =
        Tr(
            "Performance mods need Fabric; Vanilla instances run without mods.",
            "Los mods de rendimiento necesitan Fabric; las instancias Vanilla funcionan sin mods.",
        )
    val taskTitle = Tr("Installing performance mods into %s", "Instalando mods de rendimiento en %s")
    val checking = Tr("Checking which performance mods fit…", "Comprobando qué mods de rendimiento encajan…")
    /**
     * Positional placeholders keep the argument order fixed in both languages, so item "Sodium",
     * current 2 and total 5 read "Sodium (2 of 5)" or "Sodium (2 de 5)".
     */
    val installingOne = Tr("%1\$s (%2\$d of %3\$d)", "%1\$s (%2\$d de %3\$d)") // item, current, total
    /**
     * Takes three arguments in order: an integer count for %d, then two strings.
     */
    val done = Tr("Installed %d performance mods into %s: %s", "Se instalaron %d mods de rendimiento en %s: %s")
    /**
     * Same count-then-string order as done, with the last %s naming what was not installed.
     */
    val doneWithFailures = Tr(
        "Installed %d performance mods into %s; %s could not be installed.",
        "Se instalaron %d mods de rendimiento en %s; no se pudo instalar %s.",
    )
    /** Shown when no performance mod has a version for the instance's Minecraft version and loader. */
    val noneFit =
        Tr(
            "No performance mods have a version for Minecraft %s with %s yet.",
            "Ningún mod de rendimiento tiene versión para Minecraft %s con %s todavía.",
        )
}
