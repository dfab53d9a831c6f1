package com.allavel.launcher.features.cloud.api

/** Live metrics of a server. */
data class ServerStats(
    val state: String,
    val cpuPercent: Double,
    val cpuLimitPercent: Double?,
    val memoryUsedMb: Double,
    val memoryLimitMb: Double?,
    val diskUsedMb: Double,
    val diskLimitMb: Double?,
    val networkRxBytes: Long,
    val networkTxBytes: Long,
    val uptimeSeconds: Long,
    val timestamp: String?,
)
