package com.allavel.launcher.features.cloud.panel

/**
 * Integrations known to the panel. Each maps 1:1 to its snake_case
 * [wire] key (`crossplay`, `voice_chat`).
 */
enum class Integration(val wire: String) {
    /**
     * Constants may be renamed freely, but the wire strings must stay unchanged.
     */
    CROSSPLAY("crossplay"),
    VOICE_CHAT("voice_chat"),
}
