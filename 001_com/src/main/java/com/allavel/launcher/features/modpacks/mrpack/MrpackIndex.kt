package com.allavel.launcher.features.modpacks.mrpack

import kotlinx.serialization.Serializable

/** `modrinth.index.json`: format version, game, pack name and version, files and dependencies. */
@Serializable
data class MrpackIndex(
    val formatVersion: Int,
    val game: String,
    val name: String = "",
    val versionId: String = "",
    val summary: String? = null,
    val files: List<MrpackFile> = emptyList(),
    val dependencies: Map<String, String> = emptyMap(),
)
