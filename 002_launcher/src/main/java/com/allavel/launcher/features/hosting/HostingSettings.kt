package com.allavel.launcher.features.hosting

import kotlinx.serialization.Serializable

/**
 * Global (non-sensitive) hosting defaults: the tunnel relay other players connect through, whether
 * servers stop when the launcher quits, and the insights consent.
 *
 *  - [relay] empty means "not entered yet";
 *  - [relayTls] is the relay's secure flag.
 */
@Serializable
data class HostingSettings(
    val relay: String = "",
    val relayTls: Boolean = true,
    val stopServersOnQuit: Boolean = true,
    /** Optional override for the relay API URL; null when not set. */
    val relayApi: String? = null,
    /** Whether country insights are enabled. */
    val insightsCountries: Boolean = false,
)
