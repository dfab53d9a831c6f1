package com.allavel.launcher.features.modwatch

/**
 * Funciones puras del asistente de alternativas: rankea candidatos
 * por afinidad y popularidad (con o sin reseñas).
 */
object AlternativeRules {

    /**
     * Etiquetas de carga/infra que NO caracterizan al mod.
     */
    private val GENERIC = setOf(
        "fabric", "quilt", "forge", "neoforge", "minecraft",
        "library", "utility", "cursed", "datapack",
        "liteloader", "modloader", "rift",
    )

    /** Categorías con señal: minúsculas y sin las genéricas. */
    fun meaningful(categories: List<String>): List<String> =
        categories.map { it.lowercase() }
            .filter { it !in GENERIC }
            .distinct()

    /**
     * Puntuación: afinidad (peso dominante) + popularidad logarítmica +
     * bonus leve por seguidores. Si trae reseñas (≥3 votos) ajusta por
     * valoración: una 5★ sube, una 2★ baja.
     */
    fun score(a: Alternative): Double {
        // Ignored under 3 votes; 5★ gives +3.0 and 2★ gives -1.5.
        val rating = a.rating?.let { (avg, count) ->
            if (count >= 3) (avg - 3.0) * 1.5 else 0.0
        } ?: 0.0
        // The +1 keeps the log at 0 for zero counts. 2 shared categories, 9999 downloads and 99
        // follows give 4 + 4 + 1 = 9.
        return a.sharedCategories * 2.0 +
            kotlin.math.log10(a.downloads + 1.0) +
            0.5 * kotlin.math.log10(a.follows + 1.0) + // seguidores pesan poco
            rating
    }

    /**
     * Filtra el propio mod, de-duplica y ordena por score desc, top N.
     */
    fun rank(
        candidates: List<Alternative>,
        exclude: Set<String>,
        limit: Int = 5,
    ): List<Alternative> =
        candidates
            .filter { it.projectId !in exclude }
            .distinctBy { it.projectId }
            .sortedByDescending { it.score }
            .take(limit)
}
