package com.allavel.launcher.features.settings

import com.allavel.launcher.core.settings.BetaFeature
import com.allavel.launcher.i18n.Language

/**
 * Filtra secciones, tarjetas (etiquetas) y funciones beta del menú de
 * ajustes según el texto buscado.
 */
object SettingsSearch {

    /**
     * Coincide por palabras: cada palabra (separadas por espacios) debe
     * aparecer en el texto, sin importar el orden. Vacío coincide con
     * todo.
     */
    fun matches(query: String, text: String): Boolean {
        val q = query.trim().lowercase()
        // Splitting an empty string yields one empty element, so empties are dropped to let a
        // blank query reach the match-all return.
        val words = q.split(Regex("\\s+")).filter { it.isNotEmpty() }
        if (words.isEmpty()) return true
        val haystack = text.lowercase()
        // Each word is a plain substring test, so a partial word like "wi" matches "wifi", and
        // word order in the text doesn't matter.
        return words.all { it in haystack }
    }

    /**
     * Decide qué filtro del apartado BETA queda seleccionado: si hay
     * búsqueda, se usa la búsqueda; si se borró y el filtro era justo lo
     * que se había escrito, se limpia también; si no, se respeta.
     */
    fun betaFilterAfter(previousQuery: String, query: String, current: String): String = when {
        query.isNotBlank() -> query
        // Only a filter equal to the erased query is cleared; a filter picked some other way
        // survives.
        previousQuery.isNotBlank() && current == previousQuery -> ""
        else -> current
    }

    /** Funciones beta que coinciden con [query] según su texto en [language]. */
    fun betaFeatures(query: String, language: Language): List<BetaFeature> =
        BetaFeature.entries.filter { feature ->
            feature.beta &&
                matches(query, "${feature.title.resolve(language)} ${feature.description.resolve(language)}")
        }

    /**
     * Secciones que conservan al menos una coincidencia con [query]: el
     * título de la sección, alguna etiqueta de tarjeta, o (en BETA)
     * alguna función beta.
     */
    fun sections(query: String, language: Language): List<SettingsSection> {
        // A blank query would match every section anyway; this skips resolving every label.
        if (query.isBlank()) return SettingsSection.entries
        return SettingsSection.entries.filter { section ->
            matches(query, section.title().resolve(language)) ||
                section.cards.any { card ->
                    matches(query, card.keywords().joinToString(" ") { it.resolve(language) })
                } ||
                (section == SettingsSection.BETA && betaFeatures(query, language).isNotEmpty())
        }
    }
}
