/*
 * Caches decoded images in an access-ordered map, so get and set move an entry to the most recent
 * end; set updates the estimated byte total, then evicts from the least recent end until both
 * limits hold.
 */
package com.allavel.launcher.core.net

import java.util.LinkedHashMap

/**
 * LRU cache for decoded [CachedImage]s, capped both by total decoded bitmap bytes and by
 * entry count. Thread-safe (a synchronized access-ordered [LinkedHashMap]).
 */
class BitmapLruCache(
    private val maxBytes: Long,
    private val maxEntries: Int = 256,
) {
    private val map = LinkedHashMap<String, CachedImage>(64, 0.75f, true)
    private var bytes = 0L

    /**
     * Estimates 4 bytes per pixel: a 100×50 bitmap counts as 20,000 bytes.
     */
    private fun sizeOf(image: CachedImage): Long =
        image.bitmap.width.toLong() * image.bitmap.height * 4L

    @Synchronized
    operator fun get(key: String): CachedImage? = map[key]

    @Synchronized
    operator fun set(key: String, value: CachedImage) {
        map.put(key, value)?.let { bytes -= sizeOf(it) }
        bytes += sizeOf(value)
        val it = map.entries.iterator()
        while ((bytes > maxBytes || map.size > maxEntries) && map.size > 1 && it.hasNext()) {
            val eldest = it.next()
            // Skipping the new key keeps one oversized image cached alone rather than leaving the
            // cache empty.
            if (eldest.key != key) {
                bytes -= sizeOf(eldest.value)
                it.remove()
            }
        }
    }

    @Synchronized fun totalBytes(): Long = bytes
    @Synchronized fun size(): Int = map.size
}
