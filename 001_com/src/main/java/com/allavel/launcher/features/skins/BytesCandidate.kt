package com.allavel.launcher.features.skins

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Build a [SkinCandidate] from raw PNG bytes, validating on the default
 * dispatcher and guessing the variant.
 */
suspend fun buildBytesCandidate(
    name: String,
    origin: CandidateOrigin,
    bytes: ByteArray,
): SkinCandidate {
    // Validation runs on Default so PNG decoding stays off the caller's thread.
    val png = withContext(Dispatchers.Default) { SkinPng.validate(bytes) }
    // The variant is guessed from the validated image, not supplied.
    return SkinCandidate(SkinLibrary.cleanName(name), origin, png, SkinPng.guessVariant(png))
}
