/*
 * Holds one live stats snapshot; every field is nullable, and diskBytes may be left out.
 */
package com.allavel.launcher.features.cloud.console

data class LiveStats(
    val state: String?,
    val cpuPercent: Double?,
    val memoryBytes: Long?,
    val rxBytes: Long?,
    val txBytes: Long?,
    val uptimeMs: Long?,
    val diskBytes: Long? = null,
)
