package com.allavel.launcher.features.discover.ui

import kotlinx.coroutines.flow.FlowCollector

internal class NearEndCollector(
    private val downstream: FlowCollector<Pair<Int, Int>>,
) : FlowCollector<Pair<Int, Int>> {
    override suspend fun emit(value: Pair<Int, Int>) {
        val (last, total) = value
        // Pass on only when the last visible index is within 6 items of the end.
        if (total > 0 && last >= total - 6) {
            downstream.emit(value)
        }
    }
}
