package com.allavel.launcher.content

import kotlinx.serialization.Serializable

@Serializable
data class IdentityDocument(
    val version: Int = 2,
    val files: Map<String, ContentIdentity> = emptyMap(),
    val unknown: Map<ContentProvider, Map<String, Long>> = emptyMap(),
    val legacySha512: Map<String, LegacyOrigin> = emptyMap(),
)
