/*
 * Asks the API to equip the cape with capeId and returns its profile.
 */
package com.allavel.launcher.features.skins

internal suspend fun SkinsService.equipCapeProfile(token: String, capeId: String): SkinProfile =
  api.equipCape(token, capeId)
