package com.allavel.launcher.features.curseforge.ui

import kotlinx.coroutines.flow.FlowCollector

/** Delegates to [downstream] only when the last index is within 6 of the total. */
class NearEndCollector(
    private val downstream: FlowCollector<Pair<Int, Int>>,
) : FlowCollector<Pair<Int, Int>> {
    override suspend fun emit(value: Pair<Int, Int>) {
        val last = value.first
        val total = value.second
        // With total 50, last 44 passes through; total 0 never emits, even when last is 0.
        if (total > 0 && last >= total - 6) downstream.emit(value)
    }
}
