package com.allavel.launcher.game.java

import com.allavel.launcher.core.net.Checksum
import com.allavel.launcher.core.net.DownloadRequest
import java.nio.file.Files

private suspend fun verifyDownloads(requests: List<DownloadRequest>) {
    for (request in requests) {
        // Existing files that fail their checksum are deleted; missing files are left alone.
        if (
            Files.isRegularFile(request.target) &&
            Checksum.firstMismatch(request.target, request.checksums) != null
        ) {
            Files.delete(request.target)
        }
    }
}
