package com.allavel.launcher.features.ingame

import kotlinx.coroutines.flow.FlowCollector

internal class WatchFriendsCollector(
    private val session: InGameBridge.Session,
    private val bridge: InGameBridge,
) : FlowCollector<Boolean> {
    /**
     * session.pollingFast makes this react only to changes, so repeated true or false values call
     * nothing on bridge.friends.
     */
    override suspend fun emit(on: Boolean) {
        if (on && !session.pollingFast) {
            session.pollingFast = true
            bridge.friends.startPolling()
            bridge.friends.panelShown()
        }
        if (!on && session.pollingFast) {
            session.pollingFast = false
            bridge.friends.panelHidden()
        }
    }
}
