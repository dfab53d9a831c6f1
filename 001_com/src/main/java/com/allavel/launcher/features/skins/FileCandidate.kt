package com.allavel.launcher.features.skins

import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Build a [SkinCandidate] from a PNG file on disk, read on the IO dispatcher. */
suspend fun buildFileCandidate(path: Path, origin: CandidateOrigin): SkinCandidate {
    val png = withContext(Dispatchers.IO) { SkinsService.readSkinFile(path) }
    // "steve.v2.png" becomes "steve.v2"; "Skin" is used when the path has no file name.
    val raw = path.fileName?.toString()?.substringBeforeLast('.') ?: "Skin"
    return SkinCandidate(SkinLibrary.cleanName(raw), origin, png, SkinPng.guessVariant(png))
}
