package com.allavel.launcher.features.hosting.plugins

import kotlinx.serialization.Serializable

/** Origine de chaque plugin installé, indexée par nom de fichier. */
@Serializable
data class PluginOrigins(val files: Map<String, PluginOrigin> = emptyMap())
