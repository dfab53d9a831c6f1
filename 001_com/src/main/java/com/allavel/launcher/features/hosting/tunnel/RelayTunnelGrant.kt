/*
 * Holds a relay tunnel grant decoded by kotlinx.serialization, mapping snake_case JSON keys onto
 * Kotlin properties.
 */
package com.allavel.launcher.features.hosting.tunnel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only tunnel_id, token and relay must be present when decoding; other missing keys fall back to
 * TLS on, no pins, not temporary, or null.
 */
@Serializable
data class RelayTunnelGrant(
    @SerialName("tunnel_id") val tunnelId: String,
    val token: String,
    val relay: String,
    val tls: Boolean = true,
    @SerialName("public_name") val publicName: String? = null,
    @SerialName("premium_name") val premiumName: String? = null,
    val region: String? = null,
    val plan: String? = null,
    @SerialName("relay_ip") val relayIp: String? = null,
    @SerialName("relay_pins") val relayPins: List<String> = emptyList(),
    val temporary: Boolean = false,
    @SerialName("idle_expiry_hours") val idleExpiryHours: Int? = null,
)
