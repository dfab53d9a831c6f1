/*
 * Describes a manifest's minecraft block; keys missing from the JSON keep these defaults.
 */
package com.allavel.launcher.features.curseforge.pack

import kotlinx.serialization.Serializable

@Serializable
data class CfManifestMinecraft(
    val version: String = "",
    // Empty list → Vanilla.
    val modLoaders: List<CfManifestLoader> = emptyList(),
)
