package com.allavel.launcher.features.friends

import kotlinx.coroutines.flow.FlowCollector

/** A [FlowCollector] that maps the upstream map to "is non-empty" and forwards it downstream. */
class NotEmptyCollector(
    private val collector: FlowCollector<Boolean>,
) : FlowCollector<Map<*, *>> {
    /**
     * An empty map emits false. Each upstream map yields exactly one Boolean, so repeated values
     * are passed on unfiltered.
     */
    override suspend fun emit(value: Map<*, *>) = collector.emit(value.isNotEmpty())
}
