/*
 * Reads the stored PNG for entry through the library's read call.
 */
package com.allavel.launcher.features.skins

internal suspend fun SkinsService.readSavedSkin(entry: SavedSkin): ValidSkinPng =
  library.read(entry)
