package com.allavel.launcher.features.discover.ui

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** A [Flow] that filters an upstream `(lastVisible, total)` flow, passing through
 *  only emissions where `lastVisible` is within 6 of `total`. */
private class NearEndFilterFlow(private val upstream: Flow<Pair<Int, Int>>) : Flow<Pair<Int, Int>> {
    override suspend fun collect(collector: FlowCollector<Pair<Int, Int>>) {
        // A fresh filter wraps each collector per collect call, so the downstream collector only
        // sees near-end pairs.
        upstream.collect(NearEndFilterCollector(collector))
    }
}
