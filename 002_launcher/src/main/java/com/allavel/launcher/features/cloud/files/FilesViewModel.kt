package com.allavel.launcher.features.cloud.files

import java.nio.file.Files
import java.nio.file.StandardCopyOption
import kotlin.io.use
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/**
 * Stream a file into [target]: write to a `.part` sibling, then move it into
 * place (replacing any existing file), so the real path never holds a
 * truncated file. The stream handed to [write] is closed after it returns.
 * On ANY failure (including cancellation) the partial is deleted (the delete
 * runs in a NonCancellable block, since the coroutine that reaches the
 * `catch` can already be cancelled) and the throwable rethrown.
 */
internal suspend fun java.nio.file.Path.downloadTo(write: suspend (java.io.OutputStream) -> Unit) {
    // The partial stays in the same directory, so the move never crosses file stores.
    val part = resolveSibling(fileName.toString() + ".part")
    try {
        withContext(Dispatchers.IO) {
            Files.newOutputStream(part).use { out -> write(out) }
            // The stream is already closed here, so every written byte is flushed before the file
            // appears at the real path.
            Files.move(part, this@downloadTo, StandardCopyOption.REPLACE_EXISTING)
        }
    } catch (t: Throwable) {
        withContext(NonCancellable + Dispatchers.IO) { Files.deleteIfExists(part) }
        // Rethrowing lets cancellation propagate to the caller.
        throw t
    }
}
