/*
 * Reads the skin file at path and adds it to the library under name and variant.
 */
package com.allavel.launcher.features.skins

import java.nio.file.Path

internal suspend fun SkinsService.addSkinFile(name: String, variant: SkinVariant, path: Path): SavedSkin =
  library.add(name, variant, SkinsService.readSkinFile(path))
