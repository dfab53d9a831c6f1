/*
 * Turns each emitted instances file into one list of (id, loader, Minecraft version) triples,
 * keeping the order of the instances.
 */
package com.allavel.launcher.features.perf

import com.allavel.launcher.game.loaders.LoaderType
import com.allavel.launcher.instances.InstancesFile
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Map instances to (id, loader, mc) triples. */
private class InstanceTriples(private val source: Flow<InstancesFile>) :
    Flow<List<Triple<String, LoaderType, String>>> {
    /**
     * Each call collects the source anew and emits inside its callback, so a slow collector holds
     * up the source.
     */
    override suspend fun collect(
        collector: FlowCollector<List<Triple<String, LoaderType, String>>>,
    ) = source.collect { f ->
        collector.emit(f.instances.map { Triple(it.id, it.loader, it.minecraftVersion) })
    }
}
