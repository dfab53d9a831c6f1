package com.allavel.launcher.features.importer

import com.allavel.launcher.i18n.UiText
import java.nio.file.Path

/**
 * Progress and outcome of a migration run.
 */
data class MigrationState(
    val running: Boolean = true,
    val total: Int = 0,
    val index: Int = 0,
    val current: String? = null,
    val fraction: Float? = null,
    val results: List<ItemResult> = emptyList(),
    val settingsApplied: Boolean = false,
    val javaAdded: Boolean = false,
    val skinsAdded: Int = 0,
    val cancelled: Boolean = false,
    val error: UiText? = null,
    val report: Path? = null,
)
