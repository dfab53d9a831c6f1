package com.allavel.launcher.features.cloud.panel

/**
 * Upload target [url] with an optional [file] name.
 */
data class ImportTicket(
    val url: String,
    val file: String?,
)
