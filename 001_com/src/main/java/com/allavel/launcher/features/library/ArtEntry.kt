/*
 * Serializable record pairing a provider and project ID with a nullable art URL and the time it
 * was checked.
 */
package com.allavel.launcher.features.library

import com.allavel.launcher.content.ContentProvider
import kotlinx.serialization.Serializable

@Serializable
data class ArtEntry(
    val provider: ContentProvider,
    val projectId: String,
    val url: String?,
    val checkedAt: Long,
)
