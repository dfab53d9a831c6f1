package com.allavel.launcher.features.curseforge.ui

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Emits visible-range endpoints only when the user is within 6 rows of the end. */
class NearEndFlow(
    private val source: Flow<Pair<Int, Int>>,
) : Flow<Pair<Int, Int>> {
    override suspend fun collect(collector: FlowCollector<Pair<Int, Int>>) {
        // Each collect subscribes to source again, wrapping the caller's collector so only
        // near-end pairs arrive.
        source.collect(NearEndCollector(collector))
    }
}
