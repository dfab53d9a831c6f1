package com.allavel.launcher.features.hosting.local

/** One progress tick of a server creation run. */
data class CreateProgress(
    val stage: CreateStage,
    /** Progress of the stage, or null when unknown. */
    val fraction: Float?,
    val detail: String? = null,
)
