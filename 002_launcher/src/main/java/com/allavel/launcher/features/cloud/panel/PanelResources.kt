package com.allavel.launcher.features.cloud.panel

/** Ressources du serveur. */
data class PanelResources(
    val state: String?,
    val cpuPercent: Double,
    val memoryBytes: Long,
    val diskBytes: Long,
    val rxBytes: Long,
    val txBytes: Long,
    val uptimeMs: Long,
)
