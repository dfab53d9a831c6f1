/*
 * Removes a download's target file and its sibling partial file named with ".part" appended.
 */
package com.allavel.launcher.features.modpacks.update

import com.allavel.launcher.core.net.DownloadRequest
import java.nio.file.Files

private fun deleteDownloadFiles(download: DownloadRequest): Boolean {
    Files.deleteIfExists(download.target)
    // Only this deletion sets the result; the target's deletion result is discarded.
    return Files.deleteIfExists(download.target.resolveSibling(download.target.fileName.toString() + ".part"))
}
