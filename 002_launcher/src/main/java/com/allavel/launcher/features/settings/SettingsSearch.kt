package com.allavel.launcher.features.settings

import com.allavel.launcher.core.settings.BetaFeature
import com.allavel.launcher.i18n.Language

/**
 * Pure section and row filtering for the categorized settings hub.
 *
 * Queries are whitespace-separated terms; every term must appear in either a section
 * title or the keywords of one of its cards, without requiring the exact phrase.
 * A blank query restores the complete hub.
 */
object SettingsSearch {
    fun matches(query: String, text: String): Boolean {
        // Splitting a blank string yields one empty term, which is dropped; "  Dark  Mode " gives
        // [dark, mode].
        val terms = query.trim().lowercase().split(Regex("\\s+")).filter { it.isNotEmpty() }
        if (terms.isEmpty()) return true
        val haystack = text.lowercase()
        // Terms may match anywhere and in any order, so "mode dark" matches "Dark mode".
        return terms.all(haystack::contains)
    }

    /**
     * A non-blank search becomes the beta filter. When the search is cleared, a filter that
     * still equals the previous search is cleared too; any other filter is kept.
     */
    fun betaFilterAfter(previousQuery: String, query: String, current: String): String =
        when {
            query.isNotBlank() -> query
            // Example: with previous "java", current "java" and query "", the result is ""; with
            // current "mods", it stays "mods".
            previousQuery.isNotBlank() && current == previousQuery -> ""
            else -> current
        }

    /**
     * Title and description are joined with a space, so each term may hit either.
     */
    fun betaFeatures(query: String, language: Language): List<BetaFeature> =
        BetaFeature.entries.filter { feature ->
            feature.beta && matches(query, "${feature.title.resolve(language)} ${feature.description.resolve(language)}")
        }

    fun sections(query: String, language: Language): List<SettingsSection> {
        if (query.isBlank()) return SettingsSection.entries
        // BETA also survives when only a beta feature's text matches.
        return SettingsSection.entries.filter { section ->
            matches(query, section.title().resolve(language)) ||
                section.cards.any { card -> matches(query, card.keywords().joinToString(" ") { it.resolve(language) }) } ||
                section == SettingsSection.BETA && betaFeatures(query, language).isNotEmpty()
        }
    }
}
