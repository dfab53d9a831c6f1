/*
 * Summarizes a version sync as the paths it created and a count of reused items.
 */
package com.allavel.launcher.game.official

import java.nio.file.Path

data class VersionSyncReport(
    val versionId: String,
    val created: List<Path>,
    val reused: Int,
)
