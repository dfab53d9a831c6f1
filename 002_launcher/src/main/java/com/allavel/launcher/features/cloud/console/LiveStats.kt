package com.allavel.launcher.features.cloud.console

/**
 * Live state and resource usage of a server.
 */
data class LiveStats(
    val state: String?,
    val cpuPercent: Double?,
    val memoryBytes: Long?,
    val rxBytes: Long?,
    val txBytes: Long?,
    val uptimeMs: Long?,
    val diskBytes: Long? = null,
)
