package com.allavel.launcher.features.modpacks.mrpack

import kotlinx.serialization.Serializable

/** files[] de modrinth.index.json. hashes declarados (normalmente sha512 + sha1). */
@Serializable
data class MrpackFile(
    val path: String,
    val hashes: Map<String, String>,
    val env: MrpackEnv? = null,
    val downloads: List<String> = emptyList(),
    val fileSize: Long = 0,
)
