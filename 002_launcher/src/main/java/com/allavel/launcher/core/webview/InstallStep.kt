package com.allavel.launcher.core.webview

/** Install progress for the KCEF runtime download. */
sealed interface InstallStep {
    /**
     * Both are byte counts; 110_013_343 of 220_026_686 means half done.
     */
    data class Downloading(val downloaded: Long, val total: Long) : InstallStep
    data object Extracting : InstallStep
}
