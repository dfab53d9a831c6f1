package com.allavel.launcher.features.testlab.bisect

/** Live progress of a bisect run. */
data class BisectProgress(
    val step: Int,
    val estimatedTotal: Int,
    val remaining: Int,
    val testing: Set<String>,
    val phase: BisectPhase,
)
