package com.allavel.launcher.features.safety

/** Signs out every device except this one. */
private suspend fun signOutOthers(safety: SafetyServices, token: String) {
  // One call covers every other device, so no device list is needed.
  safety.client.signOutOthers(token)
}
