package com.allavel.launcher.features.hosting.local

import kotlinx.coroutines.Job

/**
 * Waits for [job] (if any) to finish, then starts the server again if it ended up Stopped.
 */
internal suspend fun LocalServerManager.awaitStop(job: Job?, rt: LocalServerRuntime, id: String) {
    job?.join()
    // Any state other than Stopped leaves the server down.
    if (rt.state.value == ServerRunState.Stopped) start(id)
}
