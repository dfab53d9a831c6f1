package com.allavel.launcher.content

import kotlinx.serialization.Serializable

/**
 * Parsed metadata from a mod JAR.
 *  - [mods]: top-level mods declared by this file's metadata.
 *  - [nested]: mods from embedded nested-dependency JARs.
 *  - [error]: set when the metadata could not be read.
 */
@Serializable
data class JarMetadata(
    val mods: List<ModEntry> = emptyList(),
    val nested: List<ModEntry> = emptyList(),
    val error: String? = null,
) {
    /** Platforms this JAR natively declares. */
    val platforms: Set<ModPlatform> get() = mods.mapTo(mutableSetOf()) { it.platform }
}
