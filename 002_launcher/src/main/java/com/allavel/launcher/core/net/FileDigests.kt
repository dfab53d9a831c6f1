package com.allavel.launcher.core.net

import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap

/**
 * Computes — and caches, keyed by size+mtime — the content digests of files on disk. Computing
 * them reads the whole file, so repeated calls for an unchanged file reuse the cached values.
 */
class FileDigests {
    /** A file's content digests and sizes, as computed in one streaming pass. */
    data class Digest(
        val sha1: String,
        val sha512: String,
        /** Byte count with CurseForge's whitespace characters removed. */
        val strippedLength: Long,
        val fingerprint: Long? = null,
        /** SHA-256, populated on demand by [withSha256]. */
        val sha256: String? = null,
    )

    private class Entry(val size: Long, val mtime: Long, val digest: Digest)

    private val entries = ConcurrentHashMap<Path, Entry>()

    fun of(path: Path): Digest {
        /**
         * A missing file always throws from Files.size, even when an entry is cached.
         */
        current(path)?.let { return it.digest }
        /**
         * The stamp is read before hashing, so a write during the read moves the mtime past it and
         * the next check misses.
         */
        val (size, mtime) = stamp(path)
        val scan = Hashing.scan(path, listOf("SHA-1", "SHA-512"), countStripped = true)
        /**
         * Digests come back in request order: index 0 is SHA-1, index 1 is SHA-512.
         */
        val digest = Digest(scan.digests[0], scan.digests[1], scan.strippedLength)
        entries[key(path)] = Entry(size, mtime, digest)
        return digest
    }

    /** The CurseForge fingerprint, computed from the cached streaming pass when available. */
    fun fingerprint(path: Path): Long {
        val base = of(path)
        base.fingerprint?.let { return it }
        val (size, mtime) = stamp(path)
        val value = CurseForgeFingerprint.ofFile(path, base.strippedLength)
        // copy keeps any SHA-256 already cached alongside the new fingerprint.
        entries[key(path)] = Entry(size, mtime, base.copy(fingerprint = value))
        return value
    }

    /**
     * [of], plus SHA-256. A file with cached digests gets SHA-256 from a second streaming pass
     * and caches it, so subsequent calls are free too; a file with nothing cached does the full
     * three-algorithm pass instead.
     */
    fun withSha256(path: Path): Digest {
        current(path)?.digest?.takeIf { it.sha256 != null }?.let { return it }
        val (size, mtime) = stamp(path)
        // current() is re-read here; an entry lacking only SHA-256 needs just that one extra pass.
        val digest = current(path)?.digest?.copy(sha256 = Hashing.hashFile(path, "SHA-256"))
            ?: Hashing.scan(path, listOf("SHA-1", "SHA-512", "SHA-256"), countStripped = true).let {
                Digest(it.digests[0], it.digests[1], it.strippedLength, sha256 = it.digests[2])
            }
        entries[key(path)] = Entry(size, mtime, digest)
        return digest
    }

    /** Returns the cached digest only while the file is untouched (same size, same mtime). */
    private fun current(path: Path): Entry? {
        val entry = entries[key(path)] ?: return null
        val (size, mtime) = stamp(path)
        return entry.takeIf { it.size == size && it.mtime == mtime }
    }

    /**
     * Normalising the absolute path lets relative and absolute spellings of the same file share
     * one cache entry.
     */
    private fun key(path: Path): Path = path.toAbsolutePath().normalize()

    private fun stamp(path: Path): Pair<Long, Long> =
        Files.size(path) to Files.getLastModifiedTime(path).toMillis()
}
