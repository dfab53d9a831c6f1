/*
 * Holds the English and Spanish texts for the automatic backup settings as fixed values in one
 * object, with no state and no order of use.
 */
package com.allavel.launcher.features.worlds

import com.allavel.launcher.i18n.Tr

/**
 * English and Spanish text for the automatic backup settings.
 */
object AutoBackupStrings {
    /**
     * Both languages keep one %s placeholder, so whoever fills this text must supply exactly one
     * value for either language.
     */
    val title = Tr("Automatic backups of %s", "Copias automáticas de %s")
    val body = Tr(
        "Only worlds that changed since their last backup are backed up. Backups before a launch " +
            "run while the game is prepared; the game starts when they are done.",
        "Solo se copian los mundos que cambiaron desde su última copia. Las copias antes de iniciar " +
            "se hacen mientras se prepara el juego; el juego empieza cuando terminan.",
    )
    val button = Tr("Automatic backups", "Copias automáticas")
    val on = Tr("Automatic backups on", "Copias automáticas activadas")

    val beforeLaunch = Tr("Before every launch", "Antes de cada inicio")
    val everyDays = Tr("Every few days (checked when you launch)", "Cada pocos días (se comprueba al iniciar)")
    /**
     * This text has a %d placeholder for a count, while day below is fixed text with no
     * placeholder, so a count of one needs day instead.
     */
    val days = Tr("%d days", "%d días")
    val day = Tr("1 day", "1 día")
    val beforeUpdates = Tr("Before mod and modpack updates", "Antes de actualizar mods y modpacks")

    val keep = Tr("Keep the last automatic backups per world", "Conservar las últimas copias automáticas por mundo")
    val keepNote =
        Tr(
            "Older automatic backups go to the launcher trash. Manual backups and the newest backup " +
                "are always kept.",
            "Las copias automáticas antiguas van a la papelera del launcher. Las copias manuales y la " +
                "más reciente siempre se conservan.",
        )
}
