package com.allavel.launcher.core

import com.allavel.launcher.features.playtime.PlaytimeService

/**
 * Deletes the old playtime-limits file under the launcher root.
 *
 * Best-effort: a failure is logged, not thrown.
 */
class LegacyPlaytimeCleaner(private val services: AppServices) {
    suspend operator fun invoke() {
        // The path is root/playtime. runCatching turns a thrown deletion error into a startup-log
        // warning instead of letting it propagate.
        runCatching { PlaytimeService.removeLegacyLimits(services.paths.root.resolve("playtime")) }
            .onFailure { services.startupLog.warn("Could not delete the old playtime limits file", it) }
    }
}
