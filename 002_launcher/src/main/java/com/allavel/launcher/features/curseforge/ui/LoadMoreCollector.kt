package com.allavel.launcher.features.curseforge.ui

import com.allavel.launcher.features.curseforge.CfSearchModel

import kotlinx.coroutines.flow.FlowCollector

/**
 * Pagination: calls loadMore for every emission that reaches it.
 */
internal class LoadMoreCollector(private val model: CfSearchModel) : FlowCollector<Pair<Int, Int>> {
    override suspend fun emit(value: Pair<Int, Int>) {
        // The pair is ignored; each emission means one loadMore call, so upstream must filter.
        model.loadMore()
    }
}
