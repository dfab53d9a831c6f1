/*
 * Serializable record of a library's downloads: an optional main artifact plus optional
 * per-classifier entries, both defaulting to null.
 */
package com.allavel.launcher.game.model

import kotlinx.serialization.Serializable

@Serializable
data class LibraryDownloads(
    val artifact: DownloadInfo? = null,
    val classifiers: Map<String, DownloadInfo>? = null,
)
