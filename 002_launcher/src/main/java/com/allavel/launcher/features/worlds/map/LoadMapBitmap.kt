package com.allavel.launcher.features.worlds.map

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.skia.Image

/** Decodes one map image file into a composable bitmap on the IO dispatcher; null when it cannot be read. */
internal suspend fun loadMapBitmap(path: Path): ImageBitmap? = withContext(Dispatchers.IO) {
    // Missing files, read errors and undecodable bytes all become null here rather than
    // propagating.
    runCatching {
        Image.makeFromEncoded(Files.readAllBytes(path)).toComposeImageBitmap()
    }.getOrNull()
}
