package com.allavel.launcher.features.aiassist

import kotlinx.serialization.Serializable

/**
 * Defaulting entries to empty means a stored form without that field still decodes.
 */
@Serializable
data class TranslationCache(
    val entries: Map<String, CachedTranslation> = emptyMap(),
)

/** One cached translation and when it was stored (epoch ms). */
@Serializable
data class CachedTranslation(
    val text: String,
    val at: Long,
)
