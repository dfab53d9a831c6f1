package com.allavel.launcher.features.packauthor

/**
 * A source instance's mods, with the lookup error if looking them up failed.
 */
data class SourcePlan(
    val mods: List<SourceMod>,
    val lookupError: String?,
)
