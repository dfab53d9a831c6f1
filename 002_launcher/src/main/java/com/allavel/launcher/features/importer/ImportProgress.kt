package com.allavel.launcher.features.importer

/**
 * Pairs done counts with their totals, e.g. 3 of 10 files and 512 of 2048 bytes.
 */
data class ImportProgress(
    val files: Int,
    val totalFiles: Int,
    val bytes: Long,
    val totalBytes: Long,
)
