package com.allavel.launcher.features.friends

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Maps each upstream count to whether it is greater than zero. */
private class PositiveFlow(private val source: Flow<Int>) : Flow<Boolean> {
    /**
     * One emission per upstream count; zero and negative counts both emit false.
     */
    override suspend fun collect(collector: FlowCollector<Boolean>) =
        source.collect { collector.emit(it > 0) }
}
