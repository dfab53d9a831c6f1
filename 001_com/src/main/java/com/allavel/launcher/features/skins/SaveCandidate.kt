package com.allavel.launcher.features.skins

/** Save the candidate into the local library, returning the entry. */
suspend fun SkinsService.saveCandidateSkin(
    name: String,
    variant: SkinVariant,
    candidate: SkinCandidate,
): SavedSkin = library.add(name, variant, candidate.png)
