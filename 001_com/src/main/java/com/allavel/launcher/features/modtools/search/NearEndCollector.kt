/*
 * Filters (last, total) pairs, forwarding only those near the end of the list.
 */
package com.allavel.launcher.features.modtools.search

import kotlinx.coroutines.flow.FlowCollector

internal class NearEndCollector(private val downstream: FlowCollector<Pair<Int, Int>>) : FlowCollector<Pair<Int, Int>> {
    override suspend fun emit(value: Pair<Int, Int>) {
        val (last, total) = value
        // For example, with total 20 pairs are forwarded from last 14 onward, and with total 0
        // nothing is forwarded.
        if (total > 0 && last >= total - 6) downstream.emit(value)
    }
}
