package com.allavel.launcher.features.hosting.relay

import kotlinx.serialization.Serializable

/**
 * One relay region. Only [id] is required; the other fields fall back to
 * their defaults when missing from the serialized form.
 */
@Serializable
data class RelayRegion(
    val id: String,
    val name: String = "",
    val country: String = "",
    val host: String = "",
    val lat: Double = 0.0,
    val lon: Double = 0.0,
    val healthy: Boolean = false,
    val nearest: Boolean = false,
)
