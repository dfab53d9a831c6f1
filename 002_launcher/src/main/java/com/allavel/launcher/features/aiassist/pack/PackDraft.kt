package com.allavel.launcher.features.aiassist.pack

/**
 * A pack [name] and its [suggestions].
 *
 * @property rejected Number of entries that could not be accepted.
 */
data class PackDraft(
    val name: String,
    val suggestions: List<PackSuggestion>,
    val rejected: Int,
)
