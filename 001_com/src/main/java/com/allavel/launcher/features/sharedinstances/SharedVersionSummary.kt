/*
 * Decodes one version record with kotlinx.serialization; only version is required, while missing
 * keys fall back to their defaults, and the snake_case keys are mapped to camelCase fields.
 */
package com.allavel.launcher.features.sharedinstances

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SharedVersionSummary(
    val version: Int,
    val channel: String = "stable",
    val changelog: String = "",
    @SerialName("file_count") val fileCount: Int = 0,
    @SerialName("mod_count") val modCount: Int = 0,
    @SerialName("size_bytes") val sizeBytes: Long = 0L,
    @SerialName("created_at") val createdAt: String = "",
)
