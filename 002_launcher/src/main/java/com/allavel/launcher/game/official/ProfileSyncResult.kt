/*
 * Immutable record of one profile sync, bundling profile identity, launch settings and its nested
 * version report.
 */
package com.allavel.launcher.game.official

import java.nio.file.Path

data class ProfileSyncResult(
    val profileKey: String,
    val profileName: String,
    val versionId: String,
    val withClient: Boolean,
    val javaArgs: String,
    val profilesFile: Path,
    val versionReport: VersionSyncReport,
)
