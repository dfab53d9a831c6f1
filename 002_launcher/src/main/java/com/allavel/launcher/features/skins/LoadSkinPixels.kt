package com.allavel.launcher.features.skins

import androidx.compose.runtime.ProduceStateScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Reads a saved skin's pixels off the main thread, turning failures into null. */
internal suspend fun ProduceStateScope<SkinPixels?>.loadSkinPixels(
    skins: SkinsService,
    entry: SavedSkin
) {
    // Any exception from the read becomes null, so callers see failure as missing pixels.
    value = withContext(Dispatchers.IO) {
        runCatching { skins.library.read(entry).pixels }.getOrNull()
    }
}
