package com.allavel.launcher.features.curseforge.ui

import kotlinx.coroutines.flow.FlowCollector

/** Relaie vers [downstream] uniquement à l'approche de la fin (≤ 6 items avant la fin). */
internal class NearEndCollector(val downstream: FlowCollector<Pair<Int, Int>>) : FlowCollector<Pair<Int, Int>> {
    override suspend fun emit(value: Pair<Int, Int>) {
        val (last, total) = value
        // An empty list (total 0) never relays. For total 50, last index 44 onward is relayed and
        // 43 is not.
        if (total > 0 && last >= total - 6) downstream.emit(value)
    }
}
