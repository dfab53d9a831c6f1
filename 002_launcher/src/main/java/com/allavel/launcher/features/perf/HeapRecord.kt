package com.allavel.launcher.features.perf

import kotlinx.serialization.Serializable

/**
 * A remembered heap moment: the peak [peakMb] against the heap size [maxMb] at
 * time [at], whether the alarm had fired ([alarmed]), and the suggested size
 * [suggestMb], if any.
 */
@Serializable
data class HeapRecord(
    val peakMb: Int,
    val maxMb: Int,
    val at: Long,
    val alarmed: Boolean,
    val suggestMb: Int? = null,
)
