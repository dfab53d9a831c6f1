package com.allavel.launcher.features.servers

/** Resultado de la mezcla: las filas resultantes y las fuentes que aún
 *  hacen falta para completarlas. */
data class MergeResult(
    val items: List<ServerListing>,
    val needs: Set<ServerSource>,
)
