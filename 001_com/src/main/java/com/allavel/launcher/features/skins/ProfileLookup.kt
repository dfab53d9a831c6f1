/*
 * Fetches the skin profile for token directly from the API.
 */
package com.allavel.launcher.features.skins

internal suspend fun SkinsService.profileOf(token: String): SkinProfile =
  api.profile(token)
