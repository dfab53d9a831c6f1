package com.allavel.launcher.core

import com.allavel.launcher.instances.InstanceClones

/**
 * Sweeps stale launch-clone directories. Removal is best-effort; failures are ignored.
 */
class StaleCloneSweeper(private val services: AppServices) {
    suspend operator fun invoke() {
        // A new InstanceClones is built on each call, and sweep errors are dropped without
        // logging.
        runCatching { InstanceClones(services.instances, services.paths).sweepStale() }
    }
}
