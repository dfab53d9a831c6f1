package com.allavel.launcher.features.hosting.plugins

import kotlinx.serialization.Serializable

/** Source (market) d'un plugin. */
@Serializable
enum class PluginSource { MODRINTH, HANGAR }
