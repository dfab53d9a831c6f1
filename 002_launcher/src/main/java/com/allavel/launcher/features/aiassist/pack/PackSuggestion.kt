package com.allavel.launcher.features.aiassist.pack

/**
 * One suggested mod: a [slug] plus an optional [query] fallback.
 *
 * @property reason Rationale given for the suggestion.
 */
data class PackSuggestion(
    val slug: String?,
    val query: String?,
    val reason: String?,
) {
    /** The slug, else the query, else an empty string. */
    val label: String get() = slug ?: query.orEmpty()
}
