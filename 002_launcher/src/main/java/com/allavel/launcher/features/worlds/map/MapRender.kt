package com.allavel.launcher.features.worlds.map

import java.nio.file.Path

/** État de rendu complet : tuiles exposées + progression + bilan. */
data class MapRender(
    val tiles: Map<Pair<Int, Int>, Path> = emptyMap(),
    val total: Int = 0,
    val planned: Int = 0,
    val done: Int = 0,
    val chunks: Int = 0,
    val skippedChunks: Int = 0,
    val unsupportedChunks: Int = 0,
    val failedRegions: Int = 0,
    val millis: Long = 0,
) {
    /** Tuiles restant à planifier, jamais négatif. */
    val remaining: Int get() = (total - planned).coerceAtLeast(0)
}
