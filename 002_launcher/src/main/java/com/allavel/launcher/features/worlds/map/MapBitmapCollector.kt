package com.allavel.launcher.features.worlds.map

import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.graphics.ImageBitmap
import java.nio.file.Path
import kotlinx.coroutines.flow.FlowCollector

/**
 * Loads the images the viewport asks for that are not cached yet, then trims
 * the cache down to its limit by dropping entries that are no longer wanted.
 */
internal class MapBitmapCollector(
    private val bitmaps: SnapshotStateMap<Path, ImageBitmap>,
) : FlowCollector<List<Path>> {
    override suspend fun emit(wanted: List<Path>) {
        // Failed loads are not cached, so they are retried on the next emit.
        wanted.forEach { path ->
            if (path !in bitmaps) loadMapBitmap(path)?.let { bitmaps[path] = it }
        }
        // Only entries outside the current wanted list are evicted. With 170 cached and 20
        // unwanted, 10 go. If wanted alone exceeds 160, the cache stays above the limit.
        if (bitmaps.size > 160) {
            bitmaps.keys
                .filter { it !in wanted }
                .take(bitmaps.size - 160)
                .forEach { bitmaps.remove(it) }
        }
    }
}
