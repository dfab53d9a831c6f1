package com.allavel.launcher.core.storage

import kotlinx.serialization.Serializable

/**
 * Index of the trash: the records describing the trashed entries.
 */
@Serializable
data class TrashIndex(
    /** Format version of the index file. */
    val version: Int = 1,
    val records: List<TrashRecord> = emptyList(),
)
