package com.allavel.launcher.features.discover.ui

import com.allavel.launcher.features.discover.SearchModel
import com.allavel.launcher.features.discover.languages.getActiveLanguage
import kotlinx.coroutines.flow.FlowCollector

/** Collector of the `(lastVisible, total)` flow that triggers an infinite-scroll
 *  load-more when the user nears the end of the results. */
private class ResultsLoadMoreCollector(private val model: SearchModel) : FlowCollector<Pair<Int, Int>> {
    /**
     * Every emission that reaches here may call loadMore. Nothing here drops repeats, so
     * consecutive near-end pairs can each trigger it.
     */
    override suspend fun emit(value: Pair<Int, Int>) {
        // Outside language mode always load more; in language mode only once the
        // list can actually scroll in either direction.
        if (getActiveLanguage(model) == null || model.listState.canScrollForward || model.listState.canScrollBackward) {
            model.loadMore()
        }
    }
}
