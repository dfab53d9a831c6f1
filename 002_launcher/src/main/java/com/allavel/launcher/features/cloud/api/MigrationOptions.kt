package com.allavel.launcher.features.cloud.api

/** The nodes a server can be migrated to, along with its current region. */
data class MigrationOptions(
    val currentRegion: String?,
    val nodes: List<MigrationNode>,
)
