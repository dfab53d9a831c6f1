package com.allavel.launcher.game.world

import java.nio.file.Path

/**
 * Une sauvegarde d'un monde.
 */
data class WorldBackup(
    val path: Path,
    val worldFolder: String,   // dossier du monde d'origine
    val createdAt: Long,
    val sizeBytes: Long,
)
