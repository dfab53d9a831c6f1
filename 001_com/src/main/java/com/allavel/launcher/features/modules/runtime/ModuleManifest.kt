package com.allavel.launcher.features.modules.runtime

import kotlinx.serialization.Serializable

/**
 * El manifiesto de un módulo instalado.
 */
@Serializable
internal data class ModuleManifest(
    val id: String,
    val name: String,
    val version: String,
    val description: String,
    val author: String,
    /** Punto de entrada del módulo. */
    val main: String,
    val permissions: List<String>,
    /** Versión mínima del launcher requerida. */
    val minLauncher: String,
    val icon: String? = null,
) {
    /** Hosts declarados en permisos `http:<host>`. */
    val httpHosts: Set<String> get() =
        permissions.filter { it.startsWith("http:") }.map { it.removePrefix("http:") }.toSet()

    /**
     * Exact entry match only: with `http:<host>` listed, `has("http")` returns false. Host entries
     * are read through httpHosts instead.
     */
    fun has(permission: String): Boolean = permission in permissions
}
