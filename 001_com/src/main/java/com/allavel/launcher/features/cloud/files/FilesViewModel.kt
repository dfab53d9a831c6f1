package com.allavel.launcher.features.cloud.files

import java.io.OutputStream
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/**
 * Streams [write]'s bytes into [target] through a sibling `.part`
 * file moved over [target] on success. On any failure (write error,
 * move error, coroutine cancellation) the partial `.part` file is
 * deleted under [NonCancellable] so the destination never appears
 * with a partial body and no stray file is left on disk.
 */
internal suspend fun downloadTo(
    target: Path,
    write: suspend (OutputStream) -> Unit,
) {
    // Sibling in the target's directory, e.g. "a.zip" becomes "a.zip.part".
    val partial = target.resolveSibling(target.fileName.toString() + ".part")
    try {
        withContext(Dispatchers.IO) {
            Files.newOutputStream(partial).use { write(it) }
            Files.move(partial, target, StandardCopyOption.REPLACE_EXISTING)
        }
    } catch (ex: Throwable) {
        // NonCancellable lets the delete run even when cancellation is what reached this catch.
        withContext(NonCancellable + Dispatchers.IO) {
            Files.deleteIfExists(partial)
        }
        // Rethrows unchanged, so cancellation still propagates to the caller.
        throw ex
    }
}
