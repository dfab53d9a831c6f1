package com.allavel.launcher.features.cloud.api

/** One add-on found on the server. */
data class InstalledAddon(
    val name: String,
    val cleanName: String,
    val enabled: Boolean,
    val size: Long,
    val path: String,
)
