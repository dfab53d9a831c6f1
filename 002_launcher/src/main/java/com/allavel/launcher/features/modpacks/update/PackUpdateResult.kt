package com.allavel.launcher.features.modpacks.update

import java.nio.file.Path

/** Résumé d'une mise à jour appliquée. */
data class PackUpdateResult(
    val written: Int,
    val removed: Int,
    val kept: List<KeptFile>,
    /** Où les fichiers supprimés ou remplacés ont été déplacés, null si aucun. */
    val trashed: Path?,
)
