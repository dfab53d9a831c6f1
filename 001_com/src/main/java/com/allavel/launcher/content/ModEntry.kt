/*
 * Serializable metadata for one mod, where omitted optional fields take null, empty-list or false
 * defaults.
 */
package com.allavel.launcher.content

import kotlinx.serialization.Serializable

@Serializable
data class ModEntry(
    val id: String,
    val platform: ModPlatform,
    val version: String? = null,
    val name: String? = null,
    val depends: List<ModDependency> = emptyList(),
    val breaks: List<ModDependency> = emptyList(),
    val provides: List<String> = emptyList(),
    val serverOnly: Boolean = false
) {
    /**
     * A null or blank name falls back to id, so a name of "  " shows the id.
     */
    val displayName: String get() = name?.takeIf { it.isNotBlank() } ?: id

    /**
     * Returns the first matching dependency if ids repeat, or null if none match.
     */
    fun dependency(id: String): ModDependency? = depends.firstOrNull { it.id == id }
}
