package com.allavel.launcher.features.modtools.check

import com.allavel.launcher.content.JarMetadata
import kotlinx.serialization.Serializable

/**
 * Ein gecachter Datei-Scan: die Metadaten einer Jar und der zugehoerige
 * [seen]-Wert.
 */
@Serializable
data class CachedJar(val meta: JarMetadata, val seen: Long)
