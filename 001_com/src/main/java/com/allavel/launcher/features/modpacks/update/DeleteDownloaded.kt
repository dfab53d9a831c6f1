package com.allavel.launcher.features.modpacks.update

import com.allavel.launcher.core.net.DownloadRequest
import java.nio.file.Files

/** Delete a download and its `.part` file; true if the `.part` file existed. */
internal fun deleteDownloaded(download: DownloadRequest): Boolean {
    // Whether the target existed does not change the result; only the `.part` file's deletion is
    // reported.
    Files.deleteIfExists(download.target)
    return Files.deleteIfExists(download.target.resolveSibling("${download.target.fileName}.part"))
}
