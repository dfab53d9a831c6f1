package com.allavel.launcher.core.settings

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field defaults to null, so absent JSON keys still decode.
 */
@Serializable
data class RemoteFlag(
    @SerialName("kill_percent") val killPercent: Int? = null,
    @SerialName("enable_percent") val enablePercent: Int? = null,
    @SerialName("until_version") val untilVersion: String? = null,
)
