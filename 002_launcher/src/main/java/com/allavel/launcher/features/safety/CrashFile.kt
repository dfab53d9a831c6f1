package com.allavel.launcher.features.safety

import kotlinx.serialization.Serializable

/**
 * Defaults let kotlinx decode input lacking either field: empty list, zero.
 */
@Serializable
data class CrashFile(
    val pending: List<PendingCrash> = emptyList(),
    val lastUpload: Long = 0,
)
