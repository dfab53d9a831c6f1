package com.allavel.launcher.features.modpacks.mrpack

/**
 * Un fichero que el exportador podría empaquetar, con su categoría.
 */
data class ExportCandidate(
    val path: String,
    val size: Long,
    val category: ExportCategory,
    /** Si el fichero viene preseleccionado. */
    val selectedByDefault: Boolean,
)
