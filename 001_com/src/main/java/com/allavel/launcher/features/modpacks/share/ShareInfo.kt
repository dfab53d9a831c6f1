/*
 * Holds a shared modpack record for kotlinx.serialization; only code is required, because every
 * other property has a default that is used when its key is absent.
 */
package com.allavel.launcher.features.modpacks.share

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ShareInfo(
    val code: String,
    val title: String = "",
    val kind: String = "mrpack",
    val format: String = "mrpack",
    @SerialName("size_bytes") val sizeBytes: Long = 0,
    val sha256: String = "",
    val downloads: Long = 0,
    @SerialName("created_at") val createdAt: String? = null,
    val owner: Owner? = null,
) {
    /**
     * Both the owner and its name can be null, so callers must handle either being missing.
     */
    @Serializable
    data class Owner(val name: String? = null)
}
