package com.allavel.launcher.features.modtools.search

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Deja pasar solo los pares (último visible, total) cercanos al final de la lista. */
private class NearEndFlow(private val source: Flow<Pair<Int, Int>>) : Flow<Pair<Int, Int>> {
    override suspend fun collect(collector: FlowCollector<Pair<Int, Int>>) {
        source.collect { pair ->
            val (last, total) = pair
            // Empty lists never pass; with total 20, last indices 14 and up pass.
            if (total > 0 && last >= total - 6) collector.emit(pair)
        }
    }
}
