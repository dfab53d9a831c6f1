package com.allavel.launcher.game

import com.allavel.launcher.core.net.DownloadProgress

/**
 * What the installer is doing right now.
 */
data class InstallProgress(
    val stage: InstallStage,
    /** Progress as a fraction, or null if unknown. */
    val fraction: Float? = null,
    /** Most recent per-file download progress. */
    val download: DownloadProgress? = null,
    /** Optional human label (e.g. the library file being fetched). */
    val detail: String? = null,
)
