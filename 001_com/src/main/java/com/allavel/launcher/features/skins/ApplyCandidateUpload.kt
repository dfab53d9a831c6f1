package com.allavel.launcher.features.skins

/**
 * Uploads the candidate's PNG as the given variant and returns the API's profile.
 */
internal suspend fun SkinsService.applyCandidateUpload(
  token: String,
  variant: SkinVariant,
  candidate: SkinCandidate,
): SkinProfile =
  api.uploadSkin(token, variant, candidate.png)
