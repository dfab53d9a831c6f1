package com.allavel.launcher.features.skins

import kotlinx.serialization.Serializable

/**
 * Typed view of a session profile: its id, name and properties.
 */
@Serializable
internal data class SessionProfile(
    val id: String,
    val name: String,
    val properties: List<Property> = emptyList(),
) {
    /**
     * Both fields are required, so a payload missing either fails decoding.
     */
    @Serializable
    data class Property(val name: String, val value: String)
}
