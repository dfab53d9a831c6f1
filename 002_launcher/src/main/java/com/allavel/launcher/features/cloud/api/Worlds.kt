/*
 * Groups a list of World entries with optional active, seed and levelType strings.
 */
package com.allavel.launcher.features.cloud.api

data class Worlds(
    val worlds: List<World>,
    val active: String?,
    val seed: String?,
    val levelType: String?,
)
