package com.allavel.launcher.features.skins

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Build a candidate from a saved skin (bytes read on the IO dispatcher). */
suspend fun SkinsService.buildSavedCandidate(entry: SavedSkin): SkinCandidate {
    val png = withContext(Dispatchers.IO) { library.read(entry) }
    // Keeps the stored name and variant instead of re-guessing from pixels.
    return SkinCandidate(entry.name, CandidateOrigin.LIBRARY, png, entry.variant)
}
