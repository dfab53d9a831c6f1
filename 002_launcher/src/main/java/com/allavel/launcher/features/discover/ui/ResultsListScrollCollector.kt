package com.allavel.launcher.features.discover.ui

import com.allavel.launcher.features.discover.SearchModel
import com.allavel.launcher.features.discover.languages.activeLanguage
import kotlinx.coroutines.flow.FlowCollector

internal class ResultsListScrollCollector(
    private val model: SearchModel,
) : FlowCollector<Pair<Int, Int>> {
    /**
     * The pair itself is ignored; each emission only acts as a trigger to call loadMore.
     */
    override suspend fun emit(value: Pair<Int, Int>) {
        // With a language active, only load more once the list can actually scroll.
        if (model.activeLanguage == null || model.listState.canScrollForward || model.listState.canScrollBackward) {
            model.loadMore()
        }
    }
}
