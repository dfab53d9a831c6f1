/*
 * Serializable holder pairing an Int per UsageFeature with a UsageLaunch list, both empty by
 * default.
 */
package com.allavel.launcher.features.telemetry

import kotlinx.serialization.Serializable

@Serializable
data class UsagePending(
    val features: Map<UsageFeature, Int> = emptyMap(),
    val launches: List<UsageLaunch> = emptyList()
)
