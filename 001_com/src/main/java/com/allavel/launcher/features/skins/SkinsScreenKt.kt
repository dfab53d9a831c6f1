package com.allavel.launcher.features.skins

import androidx.compose.runtime.ProduceStateScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Loads a saved skin's pixels on the IO dispatcher; the value becomes null if reading fails. */
private suspend fun ProduceStateScope<SkinPixels?>.loadSkinPixels(skins: SkinsService, entry: SavedSkin) {
    // The state is written after withContext returns, on the caller's context; a failed read
    // clears earlier pixels.
    value = withContext(Dispatchers.IO) { runCatching { skins.library.read(entry).pixels }.getOrNull() }
}
