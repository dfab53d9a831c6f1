package com.allavel.launcher.core.update

import kotlinx.serialization.Serializable

/**
 * The update manifest the launcher consumes. Every field is optional and
 * falls back to an empty or null default when absent.
 */
@Serializable
data class UpdateManifest(
    val version: String = "",
    val released: String? = null,
    val files: List<ManifestFile> = emptyList(),
    val notes: ReleaseNotes? = null,
    val rollout: Rollout? = null,
)
