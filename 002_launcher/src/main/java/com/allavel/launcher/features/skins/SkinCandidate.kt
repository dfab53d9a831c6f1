package com.allavel.launcher.features.skins

/**
 * A validated skin: its title and origin, the PNG, the chosen model variant, an optional cape,
 * and the suggested name.
 */
class SkinCandidate(
    val displayHint: String,
    val origin: CandidateOrigin,
    val png: ValidSkinPng,
    val variant: SkinVariant,
    val capePixels: SkinPixels? = null,
    val defaultFileStem: String = displayHint,
)
