package com.allavel.launcher.features.instancetools

import com.allavel.launcher.content.ContentKind

/** One row of an exported mod list. */
data class ModListEntry(
    val kind: ContentKind,
    val name: String,
    val version: String,
    val url: String?,
    val fileName: String,
    val enabled: Boolean,
)
