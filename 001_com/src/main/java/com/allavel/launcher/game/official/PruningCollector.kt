package com.allavel.launcher.game.official

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

internal class PruningCollector(
    private val scope: CoroutineScope,
    private val service: OfficialLauncherService,
) : FlowCollector<Set<String>> {
    /**
     * The emitted id set is never read; each emission runs a full prune of the launcher profiles.
     */
    override suspend fun emit(value: Set<String>) {
        // Failures are logged instead of rethrown so collection keeps going.
        scope.runCatching { service.pruneProfiles() }
            .onFailure { error ->
                service.log.warn("Could not prune Minecraft Launcher profiles: {}", error.toString())
            }
    }
}
