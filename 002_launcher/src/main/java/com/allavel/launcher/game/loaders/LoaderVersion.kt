package com.allavel.launcher.game.loaders

/**
 * Equality covers all three fields, so the same version with different flags is a different value.
 */
data class LoaderVersion(
    val version: String,
    val stable: Boolean,
    /**
     * Whether upstream marks this version as recommended. Loaders with no
     * equivalent concept leave this false.
     */
    val recommended: Boolean = false,
)
