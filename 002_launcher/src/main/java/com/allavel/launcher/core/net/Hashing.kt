package com.allavel.launcher.core.net

import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest

/**
 * Streaming file hashing — files are read in chunks, never whole.
 */
object Hashing {
    fun hashFile(file: Path, algorithm: String): String = hashFile(file, listOf(algorithm)).single()

    /**
     * Several algorithms in one pass over the file.
     */
    fun hashFile(file: Path, algorithms: List<String>): List<String> =
        scan(file, algorithms, countStripped = false).digests

    /**
     * One pass over the file computing any [algorithms], optionally also counting its bytes with
     * CurseForge's whitespace characters removed — see [CurseForgeFingerprint].
     */
    fun scan(
        file: Path,
        algorithms: List<String>,
        countStripped: Boolean,
    ): FileScan {
        // An unknown algorithm name throws here, before the file is opened.
        val digests = algorithms.map { MessageDigest.getInstance(it) }
        var stripped = 0L
        Files.newInputStream(file).use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                // Only the first read bytes are fresh; the rest of the buffer still holds the
                // previous chunk.
                digests.forEach { it.update(buffer, 0, read) }
                if (countStripped) {
                    for (i in 0 until read) {
                        // Kotlin bytes are signed, so masking maps them to 0..255 before the
                        // whitespace check.
                        if (!CurseForgeFingerprint.isWhitespace(buffer[i].toInt() and 0xFF)) stripped++
                    }
                }
            }
        }
        // digest() also resets each MessageDigest; hex is lowercase.
        return FileScan(digests.map { it.digest().toHex() }, stripped)
    }

    /** The [FileScan.digests] are ordered like the requested algorithms. */
    class FileScan(
        val digests: List<String>,
        val strippedLength: Long,
    )

    fun hash(bytes: ByteArray, algorithm: String): String = MessageDigest.getInstance(algorithm).digest(bytes).toHex()

    fun sha256(bytes: ByteArray): String = hash(bytes, "SHA-256")

    /**
     * Two lowercase hex digits per byte, e.g. 10 gives "0a" and -1 gives "ff".
     */
    fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it) }
}
