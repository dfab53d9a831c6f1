package com.allavel.launcher.features.hosting.plugins

import kotlinx.serialization.Serializable

/** Skąd zainstalowany JAR pochodzi: źródło, projekt i wersja. */
@Serializable
data class PluginOrigin(
    val source: PluginSource,
    val projectId: String,
    val versionId: String,
    val versionName: String,
)
