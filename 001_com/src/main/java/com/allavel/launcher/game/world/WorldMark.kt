/*
 * Immutable kotlinx-serializable record holding a fingerprint, a backup string and a Long.
 */
package com.allavel.launcher.game.world

import kotlinx.serialization.Serializable

@Serializable
data class WorldMark(
    val fingerprint: String,
    val backup: String,
    val at: Long,
)
