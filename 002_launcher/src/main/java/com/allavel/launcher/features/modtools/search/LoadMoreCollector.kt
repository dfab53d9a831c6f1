package com.allavel.launcher.features.modtools.search

import kotlinx.coroutines.flow.FlowCollector

/**
 * Ignores the emitted pair; each emission triggers one loadMore call.
 */
private class LoadMoreCollector(private val model: UnifiedSearchModel) : FlowCollector<Pair<Int, Int>> {
    override suspend fun emit(value: Pair<Int, Int>) {
        model.loadMore()
    }
}
