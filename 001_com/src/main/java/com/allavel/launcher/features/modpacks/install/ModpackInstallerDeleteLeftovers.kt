/*
 * Runs blocking file deletes on the IO dispatcher; deleteIfExists leaves missing files alone.
 */
package com.allavel.launcher.features.modpacks.install

import com.allavel.launcher.core.net.DownloadRequest

import java.nio.file.Files

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Delete a download's target and its partial file.
private suspend fun ModpackInstaller.deleteDownloadLeftovers(request: DownloadRequest) {
    withContext(Dispatchers.IO) {
        Files.deleteIfExists(request.target)
        // The partial file sits beside the target, e.g. mods/a.jar becomes mods/a.jar.part.
        Files.deleteIfExists(request.target.resolveSibling("${request.target.fileName}.part"))
    }
}
