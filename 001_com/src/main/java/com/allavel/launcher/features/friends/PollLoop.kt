package com.allavel.launcher.features.friends

import kotlinx.coroutines.delay

/**
 * Clears reactive state when signed out, otherwise polls while it is collected.
 */
private class PollLoop(
    private val service: FriendsService,
) {
    /**
     * Replaces service state according to the gated session and visibility pair.
     */
    suspend operator fun invoke(pair: Pair<Boolean, Boolean>) {
        val (signedIn, visible) = pair
        // When signed out, the state is reset and the known snapshots are set to null, then the
        // call returns.
        if (!signedIn) {
            service._state.value = FriendsUiState()
            service.knownIncoming = null
            service.knownInvites = null
            service.knownOnline = null
        } else {
            // This loop never exits on its own. It stops only when the collecting coroutine is
            // cancelled, which delay checks between refreshes.
            while (true) {
                service.refresh()
                delay(FriendsLogic.pollIntervalMs(visible))
            }
        }
    }
}
