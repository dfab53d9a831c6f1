package com.allavel.launcher.core.modrinth

import kotlinx.serialization.Serializable

/** One image of a project's gallery; only `url` is required. */
@Serializable
data class GalleryImage(
    val url: String,
    val featured: Boolean = false,
    val title: String? = null,
    val description: String? = null,
)
