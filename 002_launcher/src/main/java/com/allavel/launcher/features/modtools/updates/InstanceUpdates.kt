package com.allavel.launcher.features.modtools.updates

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding succeeds when any key is absent.
 */
@Serializable
data class InstanceUpdates(
    val files: List<UpdatedFile> = emptyList(),
    val modpack: String? = null,
    val modpackFrom: String? = null,
    val checkedAt: Long = 0L,
)
