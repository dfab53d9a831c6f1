package com.allavel.launcher.features.friends

import kotlinx.serialization.Serializable

/**
 * A file saved without version reads back as version 1.
 */
@Serializable
data class PlayedTogetherFile(
    val version: Int = 1,
    /** Keyed by the friend's user id. */
    val friends: Map<String, PlayedWith> = emptyMap(),
)
