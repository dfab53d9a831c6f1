/*
 * Decodes an items list of version summaries, which is empty when the key is absent.
 */
package com.allavel.launcher.features.sharedinstances

import kotlinx.serialization.Serializable

@Serializable
data class SharedVersions(
    val items: List<SharedVersionSummary> = emptyList(),
)
