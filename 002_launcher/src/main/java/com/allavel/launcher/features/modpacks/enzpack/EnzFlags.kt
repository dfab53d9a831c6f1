/*
 * Defines three single-bit flags (1, 2, 4) that combine with bitwise or.
 */
package com.allavel.launcher.features.modpacks.enzpack

object EnzFlags {
    const val CLIENT_ONLY: Int = 1 shl 0
    const val SERVER_ONLY: Int = 1 shl 1
    const val OPTIONAL: Int = 1 shl 2
}
