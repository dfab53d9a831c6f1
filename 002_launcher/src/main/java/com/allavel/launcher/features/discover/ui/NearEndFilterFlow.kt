/*
 * Wraps a flow of last-index and total pairs so each collector receives only pairs within six
 * items of the list's end.
 */
package com.allavel.launcher.features.discover.ui

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class NearEndFilterFlow(
    private val source: Flow<Pair<Int, Int>>,
) : Flow<Pair<Int, Int>> {
    override suspend fun collect(collector: FlowCollector<Pair<Int, Int>>) {
        source.collect(NearEndCollector(collector))
    }
}
