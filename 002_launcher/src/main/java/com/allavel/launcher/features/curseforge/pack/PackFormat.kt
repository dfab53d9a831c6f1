/*
 * The three archive formats a pack file can be detected as.
 */
package com.allavel.launcher.features.curseforge.pack

enum class PackFormat {
    MRPACK,
    CURSEFORGE,
    ENZPACK,
}
