package com.allavel.launcher.features.skins

import androidx.compose.ui.graphics.ImageBitmap

/**
 * A small LRU of rendered library thumbnails, keyed by content, body shape, camera and size, so
 * each thumbnail is rendered at most once while it stays cached.
 */
object SkinThumbnails {
    private const val MAX = 96

    /**
     * Access order true makes reads refresh an entry, so the least recently used entry is evicted
     * once more than MAX are held.
     */
    private val cache = object : LinkedHashMap<String, ImageBitmap>(32, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, ImageBitmap>) = size > MAX
    }

    fun get(key: String, scene: SkinScene, camera: SkinCamera, width: Int, height: Int): ImageBitmap {
        val full = "$key|${scene.slim}|$camera|${width}x$height"
        // Rendering runs outside the lock, so two callers may render the same key at once. The
        // later write wins.
        return synchronized(cache) { cache[full] } ?: renderSkinImage(scene, camera, width, height, false)
            .also { image -> synchronized(cache) { cache[full] = image } }
    }
}
