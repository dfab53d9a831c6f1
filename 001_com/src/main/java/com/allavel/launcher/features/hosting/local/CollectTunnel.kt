package com.allavel.launcher.features.hosting.local

import com.allavel.launcher.features.hosting.TunnelSetup

/** Mirrors the tunnel client's state onto the runtime until cancelled, then stops the client. */
internal suspend fun collectTunnel(rt: LocalServerRuntime, setup: TunnelSetup) {
    try {
        setup.client.state.collect { rt._tunnel.value = setup.present(it) }
    } finally {
        // Runs on cancellation too, so the client is stopped however collection ends.
        setup.client.stop()
    }
}
