package com.allavel.launcher.core.storage

import kotlinx.serialization.Serializable

/**
 * One trash entry record.
 *
 * @property item name of the trashed item.
 * @property original path where the item used to live.
 * @property deletedAt deletion timestamp.
 * @property meta extra context recorded by the caller.
 */
@Serializable
data class TrashRecord(
    val item: String,
    val original: String,
    val deletedAt: Long,
    val meta: Map<String, String> = emptyMap(),
)
