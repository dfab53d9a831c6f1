package com.allavel.launcher.features.servers

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so JSON missing any key still decodes to these values.
 */
@Serializable
data class ServersStateFile(
    val version: Int = 1,
    val favorites: List<FavoriteServer> = emptyList(),
    /** versionId → id de la instancia modpack generada a partir de esa versión. */
    val modpackInstances: Map<String, String> = emptyMap(),
    val compactList: Boolean = false,
)
