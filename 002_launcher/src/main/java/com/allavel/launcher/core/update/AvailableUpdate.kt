package com.allavel.launcher.core.update

/** An available update with the matching installer asset. */
data class AvailableUpdate(
    val version: String,
    val kind: InstallerKind,
    val fileName: String,
    val url: String,
    val size: Long,
    val sha256: String,
    val notes: ReleaseNotes?,
    /** How to install it. */
    val route: UpdateRoute = UpdateRoute.INSTALLER,
)
