package com.allavel.launcher.game.java

import kotlinx.serialization.Serializable

/**
 * Serializable record describing a runtime: where it came from, its component,
 * its version and a [fingerprint] identifying the specific build.
 */
@Serializable
data class RuntimeMarker(
    val source: String,
    val component: String,
    val version: String,
    val majorVersion: Int,
    val fingerprint: String
)
