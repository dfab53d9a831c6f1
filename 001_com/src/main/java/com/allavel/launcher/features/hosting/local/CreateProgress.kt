package com.allavel.launcher.features.hosting.local

/**
 * Fraction is nullable, so a stage can be reported without an amount.
 */
internal data class CreateProgress(
    val stage: CreateStage,
    val fraction: Float?,
    val detail: String? = null,
)
