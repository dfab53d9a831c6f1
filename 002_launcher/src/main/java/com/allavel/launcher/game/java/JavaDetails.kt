package com.allavel.launcher.game.java

/**
 * Chi tiết JRE: version / major / vendor / arch.
 */
data class JavaDetails(
    val version: String,
    val major: Int,
    val vendor: String?,
    val arch: String?,
)
