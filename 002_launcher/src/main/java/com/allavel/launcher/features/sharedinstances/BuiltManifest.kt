package com.allavel.launcher.features.sharedinstances

import java.nio.file.Path

/**
 * A built manifest, the local file behind each of its blobs, and the entries that were left out.
 */
data class BuiltManifest(
    val manifest: SharedManifest,
    val blobs: Map<String, Path>,
    val leftOut: List<String>,
)
