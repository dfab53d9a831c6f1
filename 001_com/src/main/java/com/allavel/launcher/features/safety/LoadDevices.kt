package com.allavel.launcher.features.safety

/** Loads the account's devices. */
private suspend fun loadDevices(safety: SafetyServices, token: String) = safety.client.devices(token)
