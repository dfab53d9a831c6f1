package com.allavel.launcher.features.testlab.bisect

/** Uitgelezen metadata van één mod. */
data class ModMeta(
    val ids: Set<String>,
    val requires: Set<String>,
    val name: String? = null,
)
