package com.allavel.launcher.features.modtools.check

import com.allavel.launcher.content.JarMetadata
import kotlinx.serialization.Serializable

/**
 * Metadata of a parsed jar, plus when it was last seen.
 */
@Serializable
data class CachedJar(val meta: JarMetadata, val seen: Long)
