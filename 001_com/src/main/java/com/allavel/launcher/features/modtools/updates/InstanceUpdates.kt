package com.allavel.launcher.features.modtools.updates

import kotlinx.serialization.Serializable

/** Résultat du dernier check pour une instance. */
@Serializable
data class InstanceUpdates(
    val files: List<UpdatedFile> = emptyList(),
    val modpack: String? = null,
    val modpackFrom: String? = null,
    val checkedAt: Long = 0L,
)
