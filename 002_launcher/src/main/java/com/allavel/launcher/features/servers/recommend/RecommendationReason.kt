package com.allavel.launcher.features.servers.recommend

import com.allavel.launcher.game.loaders.LoaderType
import com.allavel.launcher.i18n.Language

/**
 * Motivo por el que un servidor aparece en la lista de recomendados.
 */
sealed interface RecommendationReason {

    /** Un modpack del usuario coincide con el que ofrece el servidor. */
    data class HaveModpack(val name: String, val exactVersion: Boolean) : RecommendationReason

    /** El usuario tiene una instalación con la misma versión de Minecraft. */
    data class HaveInstance(val version: String, val loader: LoaderType) : RecommendationReason

    /** El usuario juega esta versión. */
    data class PlaysVersion(val version: String) : RecommendationReason

    /** El servidor habla el idioma del usuario; byCountry indica si se dedujo por el país. */
    data class SpeaksLanguage(val language: Language, val byCountry: Boolean) : RecommendationReason

    /** El servidor es popular por su número de jugadores. */
    data class Popular(val players: Int) : RecommendationReason
}
