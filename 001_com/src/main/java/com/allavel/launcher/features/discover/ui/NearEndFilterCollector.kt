package com.allavel.launcher.features.discover.ui

import kotlinx.coroutines.flow.FlowCollector

/** Collector that forwards a `(lastVisible, total)` pair downstream only when
 *  [lastVisible] sits within the last six rows of [total] (and total is known). */
private class NearEndFilterCollector(private val downstream: FlowCollector<Pair<Int, Int>>) :
    FlowCollector<Pair<Int, Int>> {
    override suspend fun emit(value: Pair<Int, Int>) {
        val (lastVisible, total) = value
        // total > 0 skips an empty list, where total - 6 is negative and any index would pass.
        // With total 20, lastVisible 14 and up pass.
        if (total > 0 && lastVisible >= total - 6) {
            downstream.emit(value)
        }
    }
}
