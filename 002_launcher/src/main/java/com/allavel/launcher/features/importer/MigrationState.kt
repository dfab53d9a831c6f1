package com.allavel.launcher.features.importer

import com.allavel.launcher.i18n.UiText

import java.nio.file.Path

/** Fortschrittsbild für die UI. */
data class MigrationState(
    val running: Boolean = true,
    val total: Int = 0,
    val index: Int = 0,
    val current: String? = null,
    /** Fortschritt der laufenden Sektion; null, wenn er unbestimmt ist. */
    val fraction: Float? = null,
    val results: List<ItemResult> = emptyList(),
    val settingsApplied: Boolean = false,
    val javaAdded: Boolean = false,
    val skinsAdded: Int = 0,
    val cancelled: Boolean = false,
    val error: UiText? = null,
    val report: Path? = null,
)
