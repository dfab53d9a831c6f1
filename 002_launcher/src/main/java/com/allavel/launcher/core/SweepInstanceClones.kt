package com.allavel.launcher.core

import com.allavel.launcher.instances.InstanceClones

/**
 * Removes stale instance clones (see [InstanceClones]). Best-effort: failures are
 * ignored.
 */
internal fun sweepInstanceClones(services: AppServices) = runCatching {
	// `.let {}` discards the Result, so the function returns Unit.
	InstanceClones(services.instances, services.paths).sweepStale()
}.let {}
