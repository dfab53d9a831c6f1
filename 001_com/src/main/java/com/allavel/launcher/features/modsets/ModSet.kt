package com.allavel.launcher.features.modsets

import kotlinx.serialization.Serializable

/**
 * A named mod set: the entries to enable, the entries to disable, and when it was saved.
 */
@Serializable
data class ModSet(
    val name: String,
    val enabled: Set<String> = emptySet(),
    val disabled: Set<String> = emptySet(),
    val savedAt: Long = 0L,
)
