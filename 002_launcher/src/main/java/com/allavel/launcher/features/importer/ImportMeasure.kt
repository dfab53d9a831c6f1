package com.allavel.launcher.features.importer

data class ImportMeasure(
    val files: Int,
    val bytes: Long,
    val worlds: List<WorldSize>,
    val skipped: List<SkippedFile>,
)
