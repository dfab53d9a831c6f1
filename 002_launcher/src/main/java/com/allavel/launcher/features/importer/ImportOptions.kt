package com.allavel.launcher.features.importer

import com.allavel.launcher.features.servers.nbt.SavedServer

/**
 * By default the name is unset, no world is skipped and no server is added.
 */
data class ImportOptions(
    val name: String? = null,
    val skipWorlds: Set<String> = emptySet(),
    val extraServers: List<SavedServer> = emptyList(),
)
