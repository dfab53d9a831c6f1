/*
 * Calls loadMore on the model for each pair received, without reading the pair.
 */
package com.allavel.launcher.features.modtools.search

import kotlinx.coroutines.flow.FlowCollector

internal class LoadMoreCollector(private val model: UnifiedSearchModel) : FlowCollector<Pair<Int, Int>> {
    override suspend fun emit(value: Pair<Int, Int>) { model.loadMore() }
}
