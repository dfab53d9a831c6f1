package com.allavel.launcher.core.net

import java.io.BufferedInputStream
import java.nio.file.Files
import java.nio.file.Path

/**
 * CurseForge's file-fingerprint algorithm: 32-bit MurmurHash2 (seed 1) computed over the
 * bytes with all whitespace (tab/LF/CR/space) stripped, each group of 4 bytes accumulated
 * little-endian.
 */
object CurseForgeFingerprint {
    private const val M = 1540483477 // 0x5BD1E995
    private const val SEED = 1

    internal fun isWhitespace(b: Int): Boolean =
        b == 0x09 || b == 0x0A || b == 0x0D || b == 0x20

    /** Fingerprint of an in-memory buffer, with whitespace removed. */
    fun of(bytes: ByteArray): Long {
        // The stripped length seeds the hash, so it must be counted before any byte is added.
        var length = 0
        for (b in bytes) if (!isWhitespace(b.toInt() and 0xFF)) length++
        val h = Hasher(length)
        for (b in bytes) {
            val v = b.toInt() and 0xFF
            if (!isWhitespace(v)) h.add(v)
        }
        return h.finish()
    }

    /**
     * Fingerprint of a file, streaming in 64 KiB blocks so the file is never loaded whole.
     * [strippedLength] is the file length with whitespace removed; when null it is counted
     * in a first pass over the file.
     */
    fun ofFile(path: Path, strippedLength: Long? = null): Long {
        val length = (strippedLength ?: run {
            var n = 0L
            forEachByte(path) { if (!isWhitespace(it)) n++ }
            n
        })
        // A supplied strippedLength must exclude whitespace, or the seed and the fingerprint
        // differ.
        val h = Hasher(length.toInt())
        forEachByte(path) { if (!isWhitespace(it)) h.add(it) }
        return h.finish()
    }

    // Reads the file in 64 KiB blocks and passes each byte (as 0..255) to [action].
    private inline fun forEachByte(path: Path, action: (Int) -> Unit) {
        BufferedInputStream(Files.newInputStream(path), 64 * 1024).use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val n = input.read(buffer)
                if (n < 0) break
                for (i in 0 until n) action(buffer[i].toInt() and 0xFF)
            }
        }
    }

    // Streaming MurmurHash2 accumulator.
    private class Hasher(length: Int) {
        private var h: Int = SEED xor length
        private var k = 0
        private var count = 0

        fun add(b: Int) {
            // Packs bytes little-endian: bytes 01,02,03,04 give k = 0x04030201.
            k = k or (b shl (8 * count))
            count++
            if (count == 4) {
                var kk = k * M
                kk = kk xor (kk ushr 24)
                kk *= M
                // Int multiplication wraps modulo 2^32, which the 32-bit hash relies on.
                h = (h * M) xor kk
                k = 0
                count = 0
            }
        }

        fun finish(): Long {
            // One to three leftover bytes are mixed in here, in place of a full block.
            if (count > 0) {
                h = h xor k
                h *= M
            }
            h = h xor (h ushr 13)
            h *= M
            h = h xor (h ushr 15)
            // Masks to an unsigned value in 0..4294967295.
            return h.toLong() and 0xFFFFFFFFL
        }
    }
}
