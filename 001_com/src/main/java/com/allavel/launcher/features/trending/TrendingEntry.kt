/*
 * Serializable trending record pairing a provider name with a project id, read from the
 * "project_id" key, and an install count.
 */
package com.allavel.launcher.features.trending

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TrendingEntry(
    val provider: String,
    @SerialName("project_id") val projectId: String,
    val installs: Int,
)
