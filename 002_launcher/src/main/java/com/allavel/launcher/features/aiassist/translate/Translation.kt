package com.allavel.launcher.features.aiassist.translate

/**
 * lostTokens is the count from restoring placeholders. It is zero on cache hits.
 */
data class Translation(
    val markdown: String,
    /** Jos suurta sivua ei voitu kääntää kokonaan. */
    val partial: Boolean,
    val lostTokens: Int,
    val fromCache: Boolean,
)
