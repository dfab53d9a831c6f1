/*
 * Gallery entry pairing a thumbnail URL with its full-size URL; title and description default to
 * null.
 */
package com.allavel.launcher.features.discover.ui

internal data class GalleryItem(
    val thumbnailUrl: String,
    val fullUrl: String,
    val title: String? = null,
    val description: String? = null,
)
