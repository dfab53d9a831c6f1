package com.allavel.launcher.features.skins

/**
 * Snapshot the profile's active skin into the saved library, carrying its
 * variant. Validates that [bytes] are a decodable PNG.
 */
suspend fun SkinsService.saveCurrentSkin(
    name: String,
    skin: SkinProfile.Skin,
    bytes: ByteArray,
): SavedSkin = library.add(name, skin.skinVariant, SkinPng.validate(bytes))
