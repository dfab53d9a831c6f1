package com.allavel.launcher.features.modtools.check

import kotlinx.serialization.Serializable

/**
 * A file without a jars field decodes to an empty map through this default.
 */
@Serializable
internal data class JarCacheFile(
    val jars: Map<String, CachedJar> = emptyMap(),
)
