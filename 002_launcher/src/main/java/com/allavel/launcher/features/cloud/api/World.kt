package com.allavel.launcher.features.cloud.api

/** Un dossier de monde présent sur le serveur. */
data class World(
    val name: String,
    val active: Boolean,
    val sizeBytes: Long?,
    val modifiedAt: String?,
)
