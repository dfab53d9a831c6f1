package com.allavel.launcher.game.world

import kotlinx.serialization.Serializable

/**
 * Stored through kotlinx.serialization, so renaming a field changes its stored key.
 */
@Serializable
data class WorldMark(
    val fingerprint: String,
    val backup: String,
    val at: Long,
)
