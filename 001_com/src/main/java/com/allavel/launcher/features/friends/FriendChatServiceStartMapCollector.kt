/*
 * Maps each emitted map of message lists to a Boolean for the wrapped collector.
 */
package com.allavel.launcher.features.friends

import kotlinx.coroutines.flow.FlowCollector

internal class FriendChatServiceStartMapCollector<T>(
    private val collector: FlowCollector<Boolean>,
) : FlowCollector<Map<String, List<FriendMessage>>> {
    override suspend fun emit(value: Map<String, List<FriendMessage>>) {
        // An empty map sends false, while a map with keys but empty lists still sends true.
        collector.emit(value.isNotEmpty())
    }
}
