package com.allavel.launcher.features.importer

import kotlinx.serialization.Serializable

/**
 * Serialized journal file holding the list of imported entries.
 */
@Serializable
data class MigrationJournalFile(
    val imported: List<JournalEntry> = emptyList(),
)
