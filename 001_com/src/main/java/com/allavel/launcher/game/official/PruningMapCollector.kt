package com.allavel.launcher.game.official

import com.allavel.launcher.instances.InstancesFile
import kotlinx.coroutines.flow.FlowCollector

// Maps each instances file to the set of its instance ids.
class PruningMapCollector(
    private val downstream: FlowCollector<Set<String>>,
) : FlowCollector<InstancesFile> {
    override suspend fun emit(value: InstancesFile) {
        // Duplicate ids collapse into one entry, and an empty instance list emits an empty set.
        downstream.emit(value.instances.map { it.id }.toSet())
    }
}
