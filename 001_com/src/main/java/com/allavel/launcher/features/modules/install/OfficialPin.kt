package com.allavel.launcher.features.modules.install

import kotlinx.serialization.Serializable

/**
 * Entries without a bundle still serve pinFor and installed-file checks.
 */
@Serializable
data class OfficialPin(
    val id: String,
    val version: String,
    /** SHA-256 of the module archive */
    val sha256: String,
    /** path inside the module → SHA-256 */
    val files: Map<String, String>,
    /** resource name of the bundled archive, when packaged */
    val bundle: String? = null,
    val size: Long = 0,
)
