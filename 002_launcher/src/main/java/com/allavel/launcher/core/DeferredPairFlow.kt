package com.allavel.launcher.core

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Lazy [kotlinx.coroutines.flow.Flow] that maps each value emitted by [source] to a pair of flags
 * with [transform].
 */
internal class DeferredPairFlow(
    private val source: Flow<Any?>,
    private val transform: suspend (Any?) -> Pair<Boolean, Boolean>,
) : Flow<Pair<Boolean, Boolean>> {
    /**
     * Nothing runs until this is collected, and each collection re-collects source.
     */
    override suspend fun collect(collector: FlowCollector<Pair<Boolean, Boolean>>) {
        // Each source value is transformed and emitted in order, one at a time.
        source.collect { value -> collector.emit(transform(value)) }
    }
}
