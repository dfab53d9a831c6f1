package com.allavel.launcher.features.importer

import kotlinx.serialization.Serializable

/**
 * One persisted "already imported" marker, identified by its [key].
 */
@Serializable
data class JournalEntry(
    val key: String,
    val instanceId: String,
    val name: String,
    val at: Long,
)
