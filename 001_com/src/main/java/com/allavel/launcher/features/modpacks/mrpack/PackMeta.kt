package com.allavel.launcher.features.modpacks.mrpack

/** Name, version and summary written into an exported pack. */
data class PackMeta(
    val name: String,
    val version: String,
    val summary: String? = null,
)
