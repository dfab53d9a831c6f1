/*
 * Holds the category, version, edition, modloader and region lists decoded from a serialized
 * server configuration.
 */
package com.allavel.launcher.features.servers.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent keys decode to empty lists, and two fields read snake_case keys.
 */
@Serializable
data class AnyServerConfig(
    @SerialName("minecraft_categories")
    val categories: List<String> = emptyList(),
    @SerialName("minecraft_versions")
    val versions: List<String> = emptyList(),
    val editions: List<String> = emptyList(),
    val modloaders: List<String> = emptyList(),
    val regions: List<String> = emptyList(),
)
