package com.allavel.launcher.features.modpacks.export

/** Metadata of an exported pack. */
data class ExportMeta(
    val name: String,
    val version: String,
    val author: String = "",
    val summary: String = "",
)
