package com.allavel.launcher.features.modpacks.enzpack

import java.nio.file.Files
import java.nio.file.Path
import kotlin.Pair
import kotlin.to

/**
 * Cache of the last-opened pack, keyed by normalized path, file size and mtime, so reopening an
 * unchanged file skips [Enzpack.open].
 */
internal class EnzpackCache {
    private data class Key(val path: Path, val size: Long, val mtime: Long)

    private var last: Pair<Key, EnzpackFile>? = null

    fun open(path: Path): EnzpackFile {
        // Null when the file can't be stat'ed; such packs are opened but never cached.
        val key = runCatching {
            // Normalizing lets different spellings of the same path share one key.
            val abs = path.toAbsolutePath().normalize()
            Key(abs, Files.size(path), Files.getLastModifiedTime(path).toMillis())
        }.getOrNull()
        // The lock covers only reads and writes of [last]. Two concurrent misses can both open the
        // pack, and the last one stored wins.
        synchronized(this) {
            val hit = last
            if (key != null && hit != null && hit.first == key) return hit.second
        }
        // The previously cached pack is replaced without being closed.
        return Enzpack.open(path).also {
            if (key != null) synchronized(this) { last = key to it }
        }
    }
}
