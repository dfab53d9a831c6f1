/*
 * Removes the entry from the library by its id and passes back the returned Path.
 */
package com.allavel.launcher.features.skins

import java.nio.file.Path

internal suspend fun SkinsService.deleteSavedSkin(entry: SavedSkin): Path =
  library.delete(entry.id)
