package com.allavel.launcher.core.net

import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import kotlin.io.use

object Hashing {

    /** Hash a file with a streaming digest (never loads it fully into memory). */
    fun hashFile(file: Path, algorithm: String): String = hashFile(file, listOf(algorithm)).single()

    /**
     * Hash one file with several algorithms in a single streaming pass — the file is read once
     * instead of once per algorithm. Returns the hex digests in the same order as [algorithms].
     */
    fun hashFile(file: Path, algorithms: List<String>): List<String> = scan(file, algorithms, false).digests

    /** The result of a single pass over a file: its digests plus the CurseForge "length" value. */
    class FileScan(val digests: List<String>, val strippedLength: Long)

    /**
     * Streaming pass that produces the [algorithms] digests and, optionally, the CurseForge
     * "length": the byte count excluding the bytes [CurseForgeFingerprint.isWhitespace] accepts.
     * Counting in the same loop as the digest avoids a second read of the file.
     */
    fun scan(file: Path, algorithms: List<String>, countStripped: Boolean): FileScan {
        /**
         * An unknown algorithm name throws here, before the file is opened. An empty list still
         * reads the whole file and yields no digests.
         */
        val digests = algorithms.map { MessageDigest.getInstance(it) }
        /**
         * This stays 0 when countStripped is false.
         */
        var stripped = 0L
        Files.newInputStream(file).use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                for (digest in digests) digest.update(buffer, 0, read)
                if (countStripped) {
                    for (i in 0 until read) {
                        // The mask widens the signed byte to 0..255, so bytes from 0x80 up are not
                        // tested as negative values.
                        if (!CurseForgeFingerprint.isWhitespace(buffer[i].toInt() and 0xff)) stripped++
                    }
                }
            }
        }
        /**
         * Digests come back in the order of the algorithms list, so callers can match them by
         * index.
         */
        return FileScan(digests.map { it.digest().toHex() }, stripped)
    }

    fun hash(bytes: ByteArray, algorithm: String): String =
        MessageDigest.getInstance(algorithm).digest(bytes).toHex()

    /** Lowercase hex SHA-256 digest of [bytes]. */
    fun sha256(bytes: ByteArray): String = hash(bytes, "SHA-256")

    /**
     * Each byte becomes two lowercase hex characters: 0x0a gives "0a" and -1 gives "ff".
     */
    fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it) }
}
