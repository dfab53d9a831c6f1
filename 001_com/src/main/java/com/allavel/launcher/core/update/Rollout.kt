package com.allavel.launcher.core.update

import kotlinx.serialization.Serializable

// Which version is live, what share of devices should get it, and the files
// that make it up.
@Serializable
data class Rollout(
    val version: String = "",
    val percent: Int = 0,
    val paused: Boolean = false,
    val started: String? = null,
    val files: List<ManifestFile> = emptyList(),
    val notes: ReleaseNotes? = null,
)
