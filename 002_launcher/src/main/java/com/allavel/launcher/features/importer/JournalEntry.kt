package com.allavel.launcher.features.importer

import kotlinx.serialization.Serializable

/**
 * A journal record of an imported instance. `key` is the external identity
 * and `instanceId` ties it to the created instance.
 */
@Serializable
data class JournalEntry(
    val key: String,
    val instanceId: String,
    val name: String,
    val at: Long,
)
