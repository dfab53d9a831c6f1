package com.allavel.launcher.features.aiassist.crash

/** Preview details of a fix target, taken from an installed file or from Modrinth (see [source]). */
data class FixPreview(
    val name: String,
    val author: String?,
    val source: FixSource,
    val fileName: String?,
    val version: String?,
)
