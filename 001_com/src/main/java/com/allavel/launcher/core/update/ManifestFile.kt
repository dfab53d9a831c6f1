package com.allavel.launcher.core.update

import kotlinx.serialization.Serializable

/**
 * Un fichero a descargar del manifiesto: qué precompilado es (SO/arquitectura/tipo),
 * dónde (url), cuánto (size) y su integridad (sha256).
 */
@Serializable
data class ManifestFile(
    val os: String = "",
    val arch: String = "",
    val kind: String = "",
    val name: String = "",
    val url: String = "",
    val size: Long = 0,
    val sha256: String = "",
    val version: String = "",
)
