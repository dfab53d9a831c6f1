/*
 * Serializable summary of a benchmark run: frame and drop counts, duration, average and low frame
 * rates, and worst frame time.
 */
package com.allavel.launcher.features.perf.benchmark

import kotlinx.serialization.Serializable

/**
 * All fields default to zero, so decoding fills any missing key with zero.
 */
@Serializable
data class BenchmarkStats(
    val frames: Int = 0,
    val dropped: Int = 0,
    val durationSeconds: Double = 0.0,
    val avgFps: Double = 0.0,
    val low1Fps: Double = 0.0,
    val low01Fps: Double = 0.0,
    val worstFrameMs: Double = 0.0,
)
