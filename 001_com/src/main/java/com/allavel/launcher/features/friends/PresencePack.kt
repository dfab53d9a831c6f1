package com.allavel.launcher.features.friends

import kotlinx.serialization.Serializable

// A pack identified by kind, id and an optional version.
@Serializable
data class PresencePack(
    val kind: String,
    val id: String,
    val version: String? = null,
)
