package com.allavel.launcher.features.sharedinstances

import kotlinx.serialization.Serializable

/**
 * Données sérialisées : liste de Shared Instances.
 */
@Serializable
data class SharedLinks(
    val version: Int = 1,
    val links: List<SharedLink> = emptyList(),
)
