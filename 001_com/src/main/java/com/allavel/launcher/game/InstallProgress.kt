package com.allavel.launcher.game

import com.allavel.launcher.core.net.DownloadProgress

/** Progress of an installation: the current stage plus optional fraction, download and detail. */
data class InstallProgress(
    val stage: InstallStage,
    val fraction: Float? = null,
    val download: DownloadProgress? = null,
    val detail: String? = null,
)
