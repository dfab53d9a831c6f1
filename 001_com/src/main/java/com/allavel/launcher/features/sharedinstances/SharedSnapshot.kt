/*
 * Serializable versioned SharedManifest record; when decoded input omits them, changelog defaults
 * to empty and channel to "stable".
 */
package com.allavel.launcher.features.sharedinstances

import kotlinx.serialization.Serializable

@Serializable
data class SharedSnapshot(
    val version: Int,
    val changelog: String = "",
    val manifest: SharedManifest,
    val channel: String = "stable",
)
