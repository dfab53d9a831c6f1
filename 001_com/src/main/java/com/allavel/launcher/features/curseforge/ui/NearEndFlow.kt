package com.allavel.launcher.features.curseforge.ui

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Flux « proche de la fin » de la liste (≤ 6 items avant la fin) → (dernier index, total). */
internal class NearEndFlow(val upstream: Flow<Pair<Int, Int>>) : Flow<Pair<Int, Int>> {
    override suspend fun collect(collector: FlowCollector<Pair<Int, Int>>) {
        // Each collection wraps the collector in a new filter, dropping positions before the last
        // six items.
        upstream.collect(NearEndCollector(collector))
    }
}
