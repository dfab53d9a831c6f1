/*
 * Serializable record of where a plugin came from: its source, project ID, version ID and version
 * name.
 */
package com.allavel.launcher.features.hosting.plugins

import kotlinx.serialization.Serializable

@Serializable
data class PluginOrigin(
    val source: PluginSource,
    val projectId: String,
    val versionId: String,
    val versionName: String,
)
