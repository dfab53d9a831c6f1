package com.allavel.launcher.core.storage

import kotlinx.serialization.Serializable

/**
 * Serializable record; meta defaults to empty so encoded records lacking that field still decode.
 */
@Serializable
data class TrashRecord(
    val item: String,
    val original: String,
    val deletedAt: Long,
    val meta: Map<String, String> = emptyMap(),
)
