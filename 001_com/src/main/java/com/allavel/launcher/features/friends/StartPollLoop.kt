package com.allavel.launcher.features.friends

import kotlinx.coroutines.delay

internal class StartPollLoop(
    private val service: PartyService,
) : suspend (Pair<Boolean, Boolean>) -> Unit {
    override suspend fun invoke(pair: Pair<Boolean, Boolean>) {
        val (active, visible) = pair
        // When inactive, reset the UI state, handled set and known invites, then return without
        // polling.
        if (!active) {
            service._state.value = PartyUiState()
            service.handled.clear()
            service.knownInvites = null
            return
        }
        // Refresh, then wait an interval that depends on party membership and visibility.
        while (true) {
            service.refresh()
            val state = service._state.value.state
            delay(PartyLogic.pollIntervalMs(state?.party != null, visible))
        }
    }
}
