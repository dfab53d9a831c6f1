package com.allavel.launcher.core

import com.allavel.launcher.features.ingame.HostedWorld

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Adapts the hosted-world map into a map of addresses only. */
class HostedWorldAddressFlow(private val source: Flow<Map<String, HostedWorld>>) : Flow<Map<String, String>> {
    /**
     * It emits one address map per hosted-world emission, keyed like it but holding only the
     * worlds that have an address (online), and an empty map
     * yields an empty map.
     */
    override suspend fun collect(collector: FlowCollector<Map<String, String>>) {
        source.collect { hosted ->
            collector.emit(buildMap { hosted.forEach { (id, world) -> world.address?.let { put(id, it) } } })
        }
    }
}
