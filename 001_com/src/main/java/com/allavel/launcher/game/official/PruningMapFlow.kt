/*
 * Turns instances files into sets of their instance ids, one set per file.
 */
package com.allavel.launcher.game.official

import com.allavel.launcher.instances.InstancesFile
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PruningMapFlow(
    private val upstream: Flow<InstancesFile>,
) : Flow<Set<String>> {
    override suspend fun collect(collector: FlowCollector<Set<String>>) {
        // Each collect re-runs upstream; nothing is cached.
        upstream.collect(PruningMapCollector(collector))
    }
}
