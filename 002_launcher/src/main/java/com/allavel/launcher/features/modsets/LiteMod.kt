package com.allavel.launcher.features.modsets

import com.allavel.launcher.content.ContentFile

/** A mod file with its mod id and category. */
data class LiteMod(
    val file: ContentFile,
    val modId: String,
    val category: LiteCategory,
    /** Name of the mod this one is needed by, if any. */
    val neededBy: String? = null,
)
