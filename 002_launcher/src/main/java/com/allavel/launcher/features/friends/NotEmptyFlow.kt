package com.allavel.launcher.features.friends

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** A [Flow] that converts its upstream map to "is non-empty" with a [NotEmptyCollector]. */
class NotEmptyFlow(
    private val upstream: Flow<Map<*, *>>,
) : Flow<Boolean> {
    /**
     * Each collect call subscribes to upstream anew, and every map it emits reaches the downstream
     * collector as one Boolean.
     */
    override suspend fun collect(collector: FlowCollector<Boolean>) = upstream.collect(NotEmptyCollector(collector))
}
