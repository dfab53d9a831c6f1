/*
 * Bundles an optional server address, optional required and current version numbers, and a
 * non-null VersionGuard.
 */
package com.allavel.launcher.features.sharedinstances

import com.allavel.launcher.features.servers.protocol.ServerAddress

data class SharedServerInfo(
    val server: ServerAddress?,
    val requiredVersion: Int?,
    val currentVersion: Int?,
    val guard: VersionGuard,
)
