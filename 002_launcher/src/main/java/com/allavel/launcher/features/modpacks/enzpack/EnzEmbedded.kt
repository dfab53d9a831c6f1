/*
 * Ties a path to an Int blob value plus flags, which default to 0.
 */
package com.allavel.launcher.features.modpacks.enzpack

data class EnzEmbedded(val path: String, val blob: Int, val flags: Int = 0)
