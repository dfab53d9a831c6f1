package com.allavel.launcher.features.safety

/** Signs one other device out. */
private suspend fun signOutDevice(
  safety: SafetyServices,
  device: LauncherDevice,
  token: String,
) {
  // Only the device's id is passed; its other fields go unused here.
  safety.client.signOutDevice(token, device.id)
}
