/*
 * Serializable map from string keys to plugin origins, which defaults to empty when the field is
 * missing.
 */
package com.allavel.launcher.features.hosting.plugins

import kotlinx.serialization.Serializable

@Serializable
data class PluginOrigins(
    val files: Map<String, PluginOrigin> = emptyMap(),
)
