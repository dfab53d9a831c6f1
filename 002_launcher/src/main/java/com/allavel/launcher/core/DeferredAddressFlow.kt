package com.allavel.launcher.core

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Lazy [kotlinx.coroutines.flow.Flow] that maps each map of hosted worlds emitted by [source] to
 * a map of their addresses, via [AddressMapCollector].
 */
internal class DeferredAddressFlow(private val source: Flow<Any?>) : Flow<Map<String, String>> {
    override suspend fun collect(collector: FlowCollector<Map<String, String>>) {
        // The collector is widened to Any? so AddressMapCollector can wrap it; it only receives
        // Map<String, String>.
        source.collect(AddressMapCollector(collector as FlowCollector<Any?>))
    }
}
