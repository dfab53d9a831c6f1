/*
 * Describes one game version entry decoded through kotlinx.serialization.
 */
package com.allavel.launcher.core.modrinth

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only version is required; absent fields become release, an empty date and false.
 */
@Serializable
data class GameVersionTag(
    val version: String,
    @SerialName("version_type") val versionType: String = "release",
    val date: String = "",
    val major: Boolean = false,
)
