/*
 * Serializable holder of pending crashes and a lastUpload value.
 */
package com.allavel.launcher.features.safety

import kotlinx.serialization.Serializable

/**
 * Defaults let missing fields decode as an empty list and zero.
 */
@Serializable
data class CrashFile(
    val pending: List<PendingCrash> = emptyList(),
    val lastUpload: Long = 0L,
)
