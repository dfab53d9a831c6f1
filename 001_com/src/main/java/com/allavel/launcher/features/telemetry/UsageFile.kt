/*
 * Serializable telemetry record defaulting to enabled, a default UsagePending and lastSent of 0.
 */
package com.allavel.launcher.features.telemetry

import kotlinx.serialization.Serializable

@Serializable
data class UsageFile(
    val enabled: Boolean = true,
    val pending: UsagePending = UsagePending(),
    val lastSent: Long = 0
)
