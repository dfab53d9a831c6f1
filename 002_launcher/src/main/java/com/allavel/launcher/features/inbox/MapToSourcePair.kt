package com.allavel.launcher.features.inbox

import com.allavel.launcher.core.inbox.InboxItem
import com.allavel.launcher.core.inbox.InboxSource

import kotlinx.coroutines.flow.FlowCollector

/**
 * Pure: pair each emission of an inbox module's list with [source].
 */
internal class MapToSourcePair(
    private val downstream: FlowCollector<Pair<InboxSource, List<InboxItem>>>,
    private val source: InboxSource,
) : FlowCollector<List<InboxItem>> {
    override suspend fun emit(value: List<InboxItem>) {
        // Every list from this module is tagged with the same source, so downstream can tell which
        // module emitted it.
        downstream.emit(source to value)
    }
}
