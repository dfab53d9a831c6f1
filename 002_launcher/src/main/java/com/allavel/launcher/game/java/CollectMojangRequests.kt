package com.allavel.launcher.game.java

import com.allavel.launcher.core.net.Checksum
import com.allavel.launcher.core.net.DownloadRequest
import com.allavel.launcher.core.storage.Archives
import com.allavel.launcher.game.java.JavaRuntimeManager.MojangRuntimeManifest

import java.nio.file.Files
import java.nio.file.Path

/** First Mojang install phase: materialise directories and collect file downloads. */
private suspend fun collectMojangRequests(
  manifest: MojangRuntimeManifest,
  dir: Path,
  requests: ArrayList<DownloadRequest>,
  executables: ArrayList<Path>,
) {
  for ((relativePath, file) in manifest.files) {
    // Link entries match no branch here; they are created in the final phase.
    val target = Archives.safeResolve(dir, relativePath)
    when (file.type) {
      "directory" -> Files.createDirectories(target)
      "file" -> {
        // File entries without a raw download are skipped, not treated as errors.
        val downloads = file.downloads ?: continue
        val raw = downloads.raw ?: continue
        requests +=
          DownloadRequest(
            url = raw.url,
            target = target,
            checksums = Checksum.sha1(raw.sha1),
            expectedSize = raw.size,
          )
        // Collected so the final phase can set the execute bit on these targets.
        if (file.executable) executables += target
      }
    }
  }
}
