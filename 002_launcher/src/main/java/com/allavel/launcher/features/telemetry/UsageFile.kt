package com.allavel.launcher.features.telemetry

import kotlinx.serialization.Serializable

/** The whole persisted usage document. */
@Serializable
data class UsageFile(
    val enabled: Boolean = true,
    val pending: UsagePending = UsagePending(),
    val lastSent: Long = 0,
)
