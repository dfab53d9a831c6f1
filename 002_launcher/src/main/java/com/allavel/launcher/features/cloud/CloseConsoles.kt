package com.allavel.launcher.features.cloud

import com.allavel.launcher.features.cloud.console.ConsoleSession

/** Arrête chaque session console en ignorant les échecs. */
internal suspend fun closeConsoles(sessions: List<ConsoleSession>) {
    // Each stop is wrapped separately, so one failing session does not prevent the remaining ones
    // from stopping.
    sessions.forEach { runCatching { it.stop() } }
}
