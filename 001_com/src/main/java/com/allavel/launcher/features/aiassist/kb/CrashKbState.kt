package com.allavel.launcher.features.aiassist.kb

import kotlinx.serialization.Serializable

/** Persistent KB sidecar data. */
@Serializable
data class CrashKbState(
    /** Whether crash reports are shared (default off). */
    val share: Boolean = false,
    /** Reports still waiting to be sent. */
    val pending: List<PendingReport> = emptyList(),
)
