package com.allavel.launcher.features.safety

/** Runs a device operation with the given token. */
private suspend fun runAction(
  token: String,
  op: suspend (String) -> Unit,
) {
  // Passes the token unchanged; nothing here refreshes or validates it.
  op(token)
}
