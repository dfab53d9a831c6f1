/*
 * Describes a created share for kotlinx.serialization; only code and url are required, other
 * properties fall back to their defaults when absent.
 */
package com.allavel.launcher.features.modpacks.share

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ShareCreated(
    val code: String,
    val url: String,
    val title: String = "",
    val sha256: String = "",
    @SerialName("size_bytes") val sizeBytes: Long = 0,
    val pack: Pack? = null,
) {
    /**
     * Nested pack summary; a missing pack key leaves pack null.
     */
    @Serializable
    data class Pack(
        val name: String = "",
        @SerialName("version_id") val versionId: String = "",
        val files: Int = 0,
        val dependencies: Map<String, String> = emptyMap(),
    )
}
