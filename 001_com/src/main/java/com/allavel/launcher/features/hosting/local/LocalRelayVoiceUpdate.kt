package com.allavel.launcher.features.hosting.local

import com.allavel.launcher.features.hosting.HostingService

/**
 * Toggle the tunnel's voice-chat support. Persists via
 * `hosting.extras.setVoice(id, on)`.
 */
internal class LocalRelayVoiceUpdate(
    private val hosting: HostingService,
    private val server: LocalServer,
    private val on: Boolean,
) {
    /**
     * Each call writes the same stored value, so repeated calls set rather than flip the state.
     */
    suspend operator fun invoke() {
        hosting.extras.setVoice(server.id, on)
    }
}
