/*
 * Asks the API to hide the cape using token and returns its profile.
 */
package com.allavel.launcher.features.skins

internal suspend fun SkinsService.hideCapeProfile(token: String): SkinProfile =
  api.hideCape(token)
