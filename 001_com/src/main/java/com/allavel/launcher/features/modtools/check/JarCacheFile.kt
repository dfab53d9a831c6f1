package com.allavel.launcher.features.modtools.check

import kotlinx.serialization.Serializable

/** Serialized root of a jar metadata cache. */
@Serializable
data class JarCacheFile(val jars: Map<String, CachedJar> = emptyMap())
