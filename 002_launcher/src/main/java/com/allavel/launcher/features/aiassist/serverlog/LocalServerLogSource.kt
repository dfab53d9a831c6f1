package com.allavel.launcher.features.aiassist.serverlog

import java.nio.file.Files
import java.nio.file.Path

/**
 * Reads the server's current log (`logs/latest.log`) from disk, keeping only the LAST [MAX_BYTES] of it.
 * The read is a small bounded tail, so it runs inline without switching dispatchers.
 */
class LocalServerLogSource(private val serverDir: Path) : ServerLogSource {

  override suspend fun read(): ServerLogText {
    val latest = serverDir.resolve("logs").resolve("latest.log")
    // A missing log yields empty text, not an exception.
    if (!Files.isRegularFile(latest)) return ServerLogText(text = "", origin = "logs/latest.log")
    val size = Files.size(latest)
    val text =
        Files.newInputStream(latest).use { input ->
          if (size > MAX_BYTES) input.skipNBytes(size - MAX_BYTES)
          // For a 1,000,000-byte log, 600,000 bytes are skipped and the last 400,000 decoded;
          // smaller files are read whole, since readNBytes stops at end of stream.
          input.readNBytes(MAX_BYTES.toInt()).toString(Charsets.UTF_8)
        }
    // If we trimmed, drop the (likely partial) first line so no split record is returned.
    val tidy = if (size > MAX_BYTES) text.substringAfter('\n', text) else text
    return ServerLogText(text = tidy, origin = "logs/latest.log")
  }

  companion object {
    const val MAX_BYTES = 400_000L
  }
}
