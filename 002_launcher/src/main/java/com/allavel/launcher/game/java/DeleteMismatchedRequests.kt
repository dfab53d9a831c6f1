package com.allavel.launcher.game.java

import com.allavel.launcher.core.net.Checksum
import com.allavel.launcher.core.net.DownloadRequest

import java.nio.file.Files

/** Deletes already present files whose checksum does not match the request. */
private suspend fun deleteMismatchedRequests(requests: ArrayList<DownloadRequest>) {
  for (request in requests) {
    // Only files already on disk are checked; matching files stay in place.
    if (Files.isRegularFile(request.target)) {
      if (Checksum.firstMismatch(request.target, request.checksums) != null) {
        Files.delete(request.target)
      }
    }
  }
}
