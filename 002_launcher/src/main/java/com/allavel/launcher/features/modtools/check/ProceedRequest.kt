package com.allavel.launcher.features.modtools.check

/** Runs the confirmed continuation of a pending request. */
internal suspend fun proceedRequest(proceed: () -> Unit) {
    // Runs exactly once; any exception from proceed reaches the caller.
    proceed()
}
