package com.allavel.launcher.features.safety

import kotlinx.serialization.Serializable

/**
 * Persisted verdicts per jar, tagged with the identity [version] they were produced under.
 */
@Serializable
internal data class VerdictCache(
    val version: String = "",
    val jars: Map<String, CachedVerdict> = emptyMap(),
)
