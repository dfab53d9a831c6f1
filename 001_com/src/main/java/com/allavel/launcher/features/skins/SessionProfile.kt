package com.allavel.launcher.features.skins

import kotlinx.serialization.Serializable

/**
 * A response with no properties decodes to an empty list instead of failing.
 */
@Serializable
private data class SessionProfile(
    val id: String,
    val name: String,
    val properties: List<Property> = emptyList(),
) {
    @Serializable
    data class Property(val name: String, val value: String)
}
