package com.allavel.launcher.features.skins

// Envia a PNG já lida da biblioteca com a variante guardada na entrada.
internal suspend fun SkinsService.uploadSavedSkin(
  token: String,
  entry: SavedSkin,
  png: ValidSkinPng,
): SkinProfile =
  api.uploadSkin(token, entry.variant, png)
