package com.allavel.launcher.features.instancetools

import kotlinx.serialization.Serializable

/**
 * Serialized container for instance templates, carrying a format `version` alongside the list.
 */
@Serializable
data class TemplatesFile(
    val version: Int = 1,
    val templates: List<InstanceTemplate> = emptyList(),
)
