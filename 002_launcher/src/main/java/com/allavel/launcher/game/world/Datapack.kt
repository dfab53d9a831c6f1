package com.allavel.launcher.game.world

import java.nio.file.Path

/**
 * Un datapack d'un monde.
 */
data class Datapack(
    val path: Path,
    val fileName: String,           // nom au disque
    val enabled: Boolean,
    val folderPack: Boolean,        // dossier non zippé
    val sizeBytes: Long,
    val description: String?,       // description du pack (null si absente)
) {
    /** Nom affiché à l'utilisateur, sans le suffixe .zip quand c'est une archive. */
    val displayName: String get() = if (folderPack) fileName else fileName.removeSuffix(".zip")
}
