package com.allavel.launcher.features.modtools.search

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Emits when the last-visible item is within 6 of the end. */
internal class NearEndFlow(private val source: Flow<Pair<Int, Int>>) : Flow<Pair<Int, Int>> {
    /**
     * Wraps each downstream collector so that only near-end positions reach it.
     */
    override suspend fun collect(collector: FlowCollector<Pair<Int, Int>>) =
        source.collect(NearEndCollector(collector))
}
