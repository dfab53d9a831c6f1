/*
 * Carries a download's file and byte counts and turns them into a 0-to-1 progress value, using
 * bytes first and file counts otherwise.
 */
package com.allavel.launcher.core.net

data class DownloadProgress(
    val completedFiles: Int,
    val totalFiles: Int,
    val downloadedBytes: Long,
    val totalBytes: Long,
) {
    /**
     * Bytes give the fraction when totalBytes is known, clamped to 0..1; otherwise 3 of 4 files
     * gives 0.75, and no files reports 1.
     */
    val fraction: Float
        get() = if (totalBytes > 0) {
            (downloadedBytes.toDouble() / totalBytes).toFloat().coerceIn(0f, 1f)
        } else if (totalFiles > 0) {
            completedFiles.toFloat() / totalFiles
        } else 1f
}
