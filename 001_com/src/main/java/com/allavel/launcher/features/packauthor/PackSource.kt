/*
 * Serializable pack description tied to one instanceId; when sides, builds or version are absent,
 * it uses empty collections and "1.0.0".
 */
package com.allavel.launcher.features.packauthor

import kotlinx.serialization.Serializable

@Serializable
data class PackSource(
    val instanceId: String,
    val sides: Map<String, PackSide> = emptyMap(),
    val version: String = "1.0.0",
    val builds: List<PackBuild> = emptyList(),
)
