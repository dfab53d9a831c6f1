package com.allavel.launcher.features.hosting

import com.allavel.launcher.features.hosting.tunnel.TunnelClient
import com.allavel.launcher.features.hosting.tunnel.TunnelState

class TunnelSetup(
    val client: TunnelClient,
    val route: TunnelRoute,
) {
    fun present(state: TunnelState): TunnelState {
        // Only Allavel Relay routes with a grant carry a name status; otherwise the state passes
        // through unchanged.
        val status = (route as? TunnelRoute.AllavelRelay)?.tokens?.grant?.value?.nameStatus ?: return state
        return if (state is TunnelState.Online && state.nameStatus == null) state.copy(nameStatus = status) else state
    }
}
