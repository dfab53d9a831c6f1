package com.allavel.launcher.features.discover.languages

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// Mod-language metadata of a pack.
@Serializable
data class PackLanguagesDto(
    // Pack project id.
    @SerialName("project_id") val projectId: String,
    // Version id of the pack, if any.
    @SerialName("version_id") val versionId: String? = null,
    // Pack-level status.
    val status: String,
    val reason: String? = null,
    val progress: LanguageProgress? = null,
    val mods: Int = 0,
    @SerialName("text_mods") val textMods: Int = 0,
    // Text-bearing mods whose translation status is unknown.
    @SerialName("unknown_mods") val unknownMods: Int = 0,
    // Mod count per locale code.
    val coverage: Map<String, Int> = emptyMap(),
    // Supported locale codes.
    val supported: List<String> = emptyList(),
)
