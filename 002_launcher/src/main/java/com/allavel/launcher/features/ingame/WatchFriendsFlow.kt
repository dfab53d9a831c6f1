package com.allavel.launcher.features.ingame

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class WatchFriendsFlow(private val upstream: Flow<Any?>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Each upstream value is handed to WatchFriendsMapCollector, which emits the resulting
        // Booleans to collector.
        upstream.collect(WatchFriendsMapCollector(collector))
    }
}
