package com.allavel.launcher.core

import com.allavel.launcher.features.playtime.PlaytimeService

/**
 * Deletes the old playtime limits file under the launcher root. Never throws —
 * a failure is only logged.
 */
internal fun removeLegacyPlaytimeLimits(services: AppServices) {
	// Any exception, including one from resolving the path, is logged as a warning and swallowed.
	runCatching {
		PlaytimeService.removeLegacyLimits(services.paths.root.resolve("playtime"))
	}.onFailure { services.startupLog.warn("Could not delete the old playtime limits file", it) }
}
