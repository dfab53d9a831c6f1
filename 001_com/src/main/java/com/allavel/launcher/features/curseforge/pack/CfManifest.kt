package com.allavel.launcher.features.curseforge.pack

import kotlinx.serialization.Serializable

/**
 * `manifest.json` of a CurseForge modpack zip. Absent keys decode to the defaults; validate
 * rejects what is not a `minecraftModpack` of manifest version 1.
 */
@Serializable
data class CfManifest(
    val minecraft: CfManifestMinecraft = CfManifestMinecraft(),
    val manifestType: String = "",
    val manifestVersion: Int = 0,
    val name: String = "",
    val version: String = "",
    val author: String = "",
    val files: List<CfManifestFile> = emptyList(),
    val overrides: String = "overrides",
)
