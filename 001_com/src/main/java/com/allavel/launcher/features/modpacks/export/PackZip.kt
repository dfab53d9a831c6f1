package com.allavel.launcher.features.modpacks.export

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.io.path.createDirectories
import kotlin.io.path.deleteIfExists
import kotlin.io.path.fileSize
import kotlin.io.path.name
import kotlin.io.path.outputStream
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

/** Zip atomique : on écrit dans `<out>.part` puis on renomme ; en cas d'échec le .part est supprimé. */
object PackZip {
    suspend fun write(out: Path, texts: List<Pair<String, String>>, files: List<Pair<String, Path>>, onProgress: (Float) -> Unit = {}) {
        out.toAbsolutePath().parent.createDirectories()
        val part = out.resolveSibling("${out.name}.part")
        // Unreadable sizes count as 0; the floor of 1 avoids dividing by zero.
        val total = files.sumOf { runCatching { it.second.fileSize() }.getOrDefault(0L) }.coerceAtLeast(1L)
        var done = 0L
        try {
            ZipOutputStream(part.outputStream().buffered()).use { zip ->
                texts.forEach { (relative, body) ->
                    zip.putNextEntry(ZipEntry(relative))
                    zip.write(body.toByteArray(Charsets.UTF_8))
                    zip.closeEntry()
                }
                files.forEach { (relative, file) ->
                    currentCoroutineContext().ensureActive()
                    zip.putNextEntry(ZipEntry(relative))
                    Files.copy(file, zip)
                    zip.closeEntry()
                    done += runCatching { file.fileSize() }.getOrDefault(0L)
                    // For example, 30 MB done of 120 gives 0.25; the clamp covers files that grew
                    // after the total was taken.
                    onProgress((done.toDouble() / total).toFloat().coerceIn(0f, 1f))
                }
            }
            // Renamed only after use has closed the zip, so out never receives an unfinished
            // archive.
            Files.move(part, out, StandardCopyOption.REPLACE_EXISTING)
        } catch (e: Throwable) {
            runCatching { part.deleteIfExists() }
            throw e
        }
    }
}
