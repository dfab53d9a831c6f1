package com.allavel.launcher.features.skins

/** Reset the skin through the skins API, returning the updated profile. */
suspend fun SkinsService.resetSkinProfile(name: String): SkinProfile = api.resetSkin(name)
