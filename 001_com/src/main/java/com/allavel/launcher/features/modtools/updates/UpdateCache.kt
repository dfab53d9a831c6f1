package com.allavel.launcher.features.modtools.updates

import kotlinx.serialization.Serializable

/** Cache des vérifications de mises à jour, indexé par instance. */
@Serializable
data class UpdateCache(
    val lastRun: Long = 0L,
    val instances: Map<String, InstanceUpdates> = emptyMap(),
)
