package com.allavel.launcher.features.bulk

import com.allavel.launcher.i18n.UiText

/** A bulk run's bookkeeping, for the summary line. */
data class BulkResult(
    val changed: List<String> = emptyList(),
    val skipped: List<String> = emptyList(), // nothing to change, or running
    val failed: List<Pair<String, UiText>> = emptyList(),
)
