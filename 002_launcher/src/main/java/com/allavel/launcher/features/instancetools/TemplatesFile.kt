package com.allavel.launcher.features.instancetools

import kotlinx.serialization.Serializable

/**
 * Both fields have defaults, so JSON missing either key still decodes.
 */
@Serializable
internal data class TemplatesFile(
    val version: Int = 1,
    val templates: List<InstanceTemplate> = emptyList(),
)
