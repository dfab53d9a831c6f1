package com.allavel.launcher.features.sharedinstances

import kotlinx.serialization.Serializable

/**
 * When decoding, a missing changelog or channel takes its default; version and manifest must be
 * present.
 */
@Serializable
data class SharedSnapshot(
    val version: Int,
    val changelog: String = "",
    val manifest: SharedManifest,
    val channel: String = "stable",
)
