package com.allavel.launcher.features.hosting.relay

import kotlinx.serialization.Serializable

/**
 * Who may not join a server through its relay tunnel: IP addresses or ranges, and countries
 * (ISO codes, matched case-insensitively).
 */
@Serializable
data class RelayRules(
    val blockedIps: List<String> = emptyList(),
    val blockedCountries: List<String> = emptyList(),
) {
    /** No rule is set, so every connection is let in. */
    val isEmpty: Boolean get() = blockedIps.isEmpty() && blockedCountries.isEmpty()
}
