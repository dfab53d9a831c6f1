/*
 * Serializable record of one downloadable Modrinth version file; url and filename are required,
 * while the other fields fall back to defaults when absent.
 */
package com.allavel.launcher.core.modrinth

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class VersionFile(
    val hashes: Hashes = Hashes(),
    val url: String,
    val filename: String,
    val primary: Boolean = false,
    val size: Long = 0,
    @SerialName("file_type") val fileType: String? = null
) {
    /**
     * Either digest may be missing from the JSON, so both default to null.
     */
    @Serializable
    data class Hashes(val sha1: String? = null, val sha512: String? = null)
}
