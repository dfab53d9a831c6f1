package com.allavel.launcher.features.modpacks.enzpack

/** The header fields of an `.enzpack`. */
data class EnzpackHeader(
    val major: Int,
    val codec: Int,
    val dictSize: Int,
    val manifestBytes: Int,
    val totalBytes: Long,
    val streamOffset: Int,
)
