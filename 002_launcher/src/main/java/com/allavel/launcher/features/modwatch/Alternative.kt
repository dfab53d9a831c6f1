package com.allavel.launcher.features.modwatch

import com.allavel.launcher.content.ContentProvider

/**
 * Un candidato a mod **alternativo** para un mod bloqueado.
 * `rating` = (media, nº de valoraciones) si el gestor ofrece reseñas,
 * null si no.
 */
data class Alternative(
    val provider: ContentProvider,
    val projectId: String,
    val title: String,
    val description: String,
    val iconUrl: String?,
    val downloads: Long,
    val follows: Long,
    val sharedCategories: Int,
    val rating: Pair<Double, Int>? = null,
) {
    /**
     * Recomputed on each read, so a copy() with other counts or rating gets a new score.
     */
    val score: Double get() = AlternativeRules.score(this)
}
