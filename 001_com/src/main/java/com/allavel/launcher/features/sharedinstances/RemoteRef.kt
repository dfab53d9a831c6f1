package com.allavel.launcher.features.sharedinstances

/** Where a local file can be downloaded from: its URL, its provider project and its title. */
data class RemoteRef(
    val url: String,
    val project: String,
    val title: String?,
)
