package com.allavel.launcher.features.modpacks.enzpack

import com.allavel.launcher.core.net.Hashing
import com.allavel.launcher.i18n.UiText
import java.io.OutputStream
import java.security.MessageDigest
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

/**
 * Writes the blobs stream — manifest bytes first, then each declared blob's bytes in manifest order
 * — verifying SHA-256 / size as it goes (the source may have changed since the manifest was built).
 * [onProgress] is fed a 0..1 fraction over [totalEntryBytes]; [sources] is indexed like
 * `manifest.blobs`.
 */
internal suspend fun OutputStream.writeBlobs(
    manifestBytes: ByteArray,
    manifest: EnzpackManifest,
    sources: List<BlobSource>,
    onProgress: (Float) -> Unit,
    totalEntryBytes: Long,
) {
    write(manifestBytes)
    var copied = 0L
    val buf = ByteArray(64 * 1024)
    manifest.blobs.forEachIndexed { i, blob ->
        currentCoroutineContext().ensureActive()
        // Each blob gets its own digest, while the 64 KiB buffer is shared across all blobs.
        val md = MessageDigest.getInstance("SHA-256")
        var read = 0L
        sources[i].open().use { input ->
            while (true) {
                val n = input.read(buf)
                if (n < 0) break
                read += n
                // Stopping here means the chunk that crosses the declared size is neither hashed
                // nor written. The read count then no longer matches, so the check below throws.
                if (read > blob.size) break // overrun — size check below fails
                md.update(buf, 0, n)
                write(buf, 0, n)
            }
        }
        if (read != blob.size || with(Hashing) { md.digest().toHex() } != blob.sha256) {
            // The manifest was built from the same source earlier — if the file changed since, fail
            // rather than write bytes that don't match the manifest.
            throw EnzpackException(UiText.of(EnzpackStrings.changedDuringExport, i))
        }
        copied += blob.size
        // coerceAtLeast(1) avoids dividing by zero when the total is 0, and coerceIn caps the
        // result at 1. For example, 3 MiB copied of 12 MiB gives 0.25.
        onProgress((copied.toDouble() / totalEntryBytes.coerceAtLeast(1)).toFloat().coerceIn(0f, 1f))
    }
}
