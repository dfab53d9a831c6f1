package com.allavel.launcher.features.ingame

import com.allavel.launcher.features.hosting.TunnelSetup
import com.allavel.launcher.features.hosting.tunnel.TunnelState

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

/** Forward the presented tunnel state into [WorldHosting]'s entry for this instance, if it still matches the port and world. */
internal class WorldHostingStateCollector(
    private val setup:      TunnelSetup,
    private val host:       WorldHosting,
    private val instanceId: String,
    private val port:       Int,
    private val world:      String,
) : FlowCollector<TunnelState> {
    override suspend fun emit(value: TunnelState) {
        // Computed before update, because update may run its lambda more than once under
        // contention.
        val state = setup.present(value)
        host._hosted.update { hosted ->
            val entry = hosted[instanceId]
            // A missing entry, or one now on another port or world, is left as is, so late states
            // from an older tunnel are dropped.
            if (entry == null || entry.localPort != port || entry.world != world) {
                hosted
            } else {
                hosted + (instanceId to entry.copy(state = state))
            }
        }
    }
}
