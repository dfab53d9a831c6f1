/*
 * Carries the details of one relay tunnel grant as a value that kotlinx.serialization can encode
 * and decode.
 */
package com.allavel.launcher.features.hosting.tunnel

import kotlinx.serialization.Serializable

/**
 * Properties with defaults may be missing from decoded input and then take null, an empty list or
 * false.
 */
@Serializable
data class AllavelRelayGrant(
    val userId: String,
    val requestedName: String?,
    val tunnelId: String,
    val token: String,
    val relay: String,
    val tls: Boolean,
    val publicName: String? = null,
    val region: String? = null,
    val plan: String? = null,
    val premiumName: String? = null,
    val nameStatus: String? = null,
    val relayIp: String? = null,
    val relayPins: List<String> = emptyList(),
    val temporary: Boolean = false,
)
