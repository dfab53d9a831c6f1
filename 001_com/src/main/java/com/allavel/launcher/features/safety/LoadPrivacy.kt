package com.allavel.launcher.features.safety

/** Loads the account's privacy summary. */
private suspend fun loadPrivacy(
  safety: SafetyServices,
  token: String,
) = safety.client.privacy(token)
