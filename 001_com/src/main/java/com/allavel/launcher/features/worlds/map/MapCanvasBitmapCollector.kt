package com.allavel.launcher.features.worlds.map

import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.withContext
import org.jetbrains.skia.Image

/**
 * Carga los bitmaps de las teselas visibles que aún no están en caché. Si la caché supera 160
 * entradas, descarta las que no están en la lista de teselas visibles actual.
 */
internal class MapCanvasBitmapCollector(
    private val bitmaps: SnapshotStateMap<Path, ImageBitmap>,
) : FlowCollector<List<Path>> {

    override suspend fun emit(value: List<Path>) {
        for (path in value) {
            if (path !in bitmaps) {
                // Las teselas que no se pueden leer o decodificar se ignoran.
                val bmp = withContext(Dispatchers.IO) {
                    runCatching {
                        Image.makeFromEncoded(Files.readAllBytes(path)).toComposeImageBitmap()
                    }.getOrNull()
                }
                // A failed read or decode leaves the path uncached, so the tile is tried again on
                // the next emission.
                if (bmp != null) bitmaps[path] = bmp
            }
        }
        if (bitmaps.size > 160) {
            // filterNot copies the keys into a list first, so nothing is removed during iteration.
            // Visible tiles are never evicted, so the cache can stay above 160. Example: 170
            // entries, 20 visible, so 10 of the 150 others are removed.
            bitmaps.keys
                .filterNot { it in value }
                .take(bitmaps.size - 160)
                .forEach { bitmaps.remove(it) }
        }
    }
}
