package com.allavel.launcher.core.storage

import kotlinx.serialization.Serializable

/**
 * Absent fields decode to their defaults: version 1 and no records.
 */
@Serializable
data class TrashIndex(
    val version: Int = 1,
    val records: List<TrashRecord> = emptyList()
)
