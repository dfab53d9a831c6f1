package com.allavel.launcher.game.java

import com.allavel.launcher.core.net.Checksum
import com.allavel.launcher.core.net.DownloadRequest
import com.allavel.launcher.core.storage.Archives
import java.nio.file.Files
import java.nio.file.Path

suspend fun collectMojangDownloads(
    manifest: JavaRuntimeManager.MojangRuntimeManifest,
    dir: Path,
    requests: ArrayList<DownloadRequest>,
    executables: ArrayList<Path>,
) {
    for ((name, file) in manifest.files) {
        val target = Archives.safeResolve(dir, name)
        // Only directory and file entries are handled here; links are created later by
        // finishMojangInstall.
        when (file.type) {
            "directory" -> Files.createDirectories(target)
            "file" -> {
                // File entries without a raw download are skipped.
                val raw = file.downloads?.raw ?: continue
                requests += DownloadRequest(
                    url = raw.url,
                    target = target,
                    checksums = Checksum.sha1(raw.sha1),
                    size = raw.size,
                )
                if (file.executable) executables += target
            }
        }
    }
}
