/*
 * Suspends while the client's state flow runs, feeding each emitted state to a collector bound to
 * this instance, port and world.
 */
package com.allavel.launcher.features.ingame

import com.allavel.launcher.features.hosting.TunnelSetup
import com.allavel.launcher.features.hosting.tunnel.TunnelClient

internal suspend fun collectTunnelState(
    client: TunnelClient, setup: TunnelSetup, host: WorldHosting,
    instanceId: String, port: Int, world: String,
) {
    client.state.collect(WorldHostingStateCollector(setup, host, instanceId, port, world))
}
