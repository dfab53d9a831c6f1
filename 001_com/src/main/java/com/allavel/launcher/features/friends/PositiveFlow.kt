package com.allavel.launcher.features.friends

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Follows [upstream] and reports whether each value is greater than zero. */
private class PositiveFlow(
    private val upstream: Flow<Int>,
) : Flow<Boolean> {
    /**
     * Collects upstream values and emits whether each one is greater than zero.
     */
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect {
            // One Boolean per upstream value, including repeats; zero and negative counts both
            // give false.
            collector.emit(it > 0)
        }
    }
}
