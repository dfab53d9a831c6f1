/*
 * Adapts a flow of message-list maps into a Boolean flow with one flag per map, true when the map
 * has entries; upstream runs only while this flow is collected.
 */
package com.allavel.launcher.features.friends

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class FriendChatServiceStartMapFlow(
    private val upstream: Flow<Map<String, List<FriendMessage>>>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(FriendChatServiceStartMapCollector<Map<String, List<FriendMessage>>>(collector))
    }
}
