package com.allavel.launcher.core

/** Reports the start of a session to the update health tracker. */
internal suspend fun AppServices.startSessionHealth() {
    // Must run in a coroutine; any exception from the tracker reaches the caller.
    updateHealth.sessionStarted()
}
