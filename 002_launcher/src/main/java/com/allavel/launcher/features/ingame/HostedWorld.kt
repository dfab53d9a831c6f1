package com.allavel.launcher.features.ingame

import com.allavel.launcher.features.hosting.TunnelRoute
import com.allavel.launcher.features.hosting.tunnel.TunnelState

/** One running in-game-hosted tunnel: the world it serves, the local server port it forwards to, and
 *  its live tunnel state. */
data class HostedWorld(
    val instanceId: String,
    val world: String,
    val name: String,
    val localPort: Int,
    val state: TunnelState,
    /** The attached [TunnelRoute], if any. */
    val route: TunnelRoute? = null,
) {
    /** The public address once [TunnelState.Online], else null. */
    val address: String? get() = (state as? TunnelState.Online)?.address
}
