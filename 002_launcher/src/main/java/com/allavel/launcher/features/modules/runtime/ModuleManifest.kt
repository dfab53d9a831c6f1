/*
 * Holds a module's serializable manifest and answers queries about its permission strings.
 */
package com.allavel.launcher.features.modules.runtime

import kotlinx.serialization.Serializable

@Serializable
data class ModuleManifest(
    val id: String,
    val name: String,
    val version: String,
    val description: String,
    val author: String,
    val main: String,
    val permissions: List<String>,
    val minLauncher: String,
    val icon: String? = null,
) {
    /**
     * Recomputed on every read: "http:h" becomes "h", and duplicate hosts collapse.
     */
    val httpHosts: Set<String>
        get() = permissions
            .filter { it.startsWith("http:") }
            .map { it.removePrefix("http:") }
            .toSet()

    /**
     * Matches whole strings only, so host checks need the full "http:" form.
     */
    fun has(permission: String): Boolean = permissions.contains(permission)
}
