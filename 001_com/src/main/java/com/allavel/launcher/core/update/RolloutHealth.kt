package com.allavel.launcher.core.update

import kotlinx.serialization.Serializable

// Kill switch for a rollout. When "paused" is missing it counts as paused.
@Serializable
data class RolloutHealth(
    val version: String = "",
    val paused: Boolean = true,
)
