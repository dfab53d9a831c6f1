package com.allavel.launcher.features.curseforge.pack

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so a manifest missing them still deserializes.
 */
@Serializable
data class CfManifestMinecraft(
    val version: String = "",
    val modLoaders: List<CfManifestLoader> = emptyList(),
)
