package com.allavel.launcher.features.aiassist.pack

import com.allavel.launcher.i18n.UiText

/**
 * A suggestion that did not make it into the pack.
 *
 * @property label Human-readable label of the suggestion.
 * @property why Why it was dropped.
 */
data class DroppedSuggestion(
    val label: String,
    val why: UiText,
)
