package com.allavel.launcher.content

import kotlinx.serialization.Serializable

/**
 * Serializable content identity store: known [files] by path, per-provider
 * [unknown] entries, and [legacySha512] origins.
 */
@Serializable
data class IdentityDocument(
    val version: Int = 2,
    val files: Map<String, ContentIdentity> = emptyMap(),
    val unknown: Map<ContentProvider, Map<String, Long>> = emptyMap(),
    val legacySha512: Map<String, LegacyOrigin> = emptyMap(),
)
