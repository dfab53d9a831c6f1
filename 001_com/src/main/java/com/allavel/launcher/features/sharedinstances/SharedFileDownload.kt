/*
 * Downloads one shared file into staging after confirming its resolved path stays inside that
 * folder, then reports progress.
 */
package com.allavel.launcher.features.sharedinstances

import com.allavel.launcher.core.net.DownloadRequest
import java.nio.file.Path
import java.util.concurrent.atomic.AtomicInteger

internal suspend fun downloadSharedFile(
    f: SharedFile,
    downloadBlob: suspend (SharedFile, Path) -> Unit,
    staging: Path,
    onProgress: (Float) -> Unit,
    requests: List<DownloadRequest>,
    done: AtomicInteger,
    blobs: List<SharedFile>,
) {
    val path = staging.resolve(f.path).normalize()
    // Normalizing collapses .. segments, so an entry like ../x falls outside staging and require
    // throws before anything is written.
    require(path.toAbsolutePath().startsWith(staging.toAbsolutePath().normalize())) {
        "Shared file path is outside the staging folder: ${f.path}"
    }
    // With 2 requests, 3 blobs and done reaching 1, progress is 0.9 * 3 / 5 = 0.54.
    downloadBlob(f, path)
    // Finished requests and blobs, scaled to the first 90% of the progress.
    onProgress(0.9f * (requests.size + done.incrementAndGet()) / (requests.size + blobs.size))
}
