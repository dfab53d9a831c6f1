/*
 * Bundles a star count with an optional InstalledCopy and optional tip string.
 */
package com.allavel.launcher.features.ratings

data class RatingInput(
    val stars: Int,
    val installed: InstalledCopy?,
    val tip: String?,
)
