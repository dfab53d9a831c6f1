package com.allavel.launcher.features.importer

/**
 * A found instance chosen for import: which worlds to skip and the import size, if known.
 */
data class InstanceChoice(
    val found: FoundInstance,
    val skipWorlds: Set<String> = emptySet(),
    val bytes: Long? = null,
)
