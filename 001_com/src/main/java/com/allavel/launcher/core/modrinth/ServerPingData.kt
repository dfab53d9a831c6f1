package com.allavel.launcher.core.modrinth

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field defaults to null, so pings missing any snake_case key still decode.
 */
@Serializable
data class ServerPingData(
    val latency: RustDuration? = null,
    @SerialName("version_name") val versionName: String? = null,
    @SerialName("version_protocol") val versionProtocol: Int? = null,
    val description: String? = null,
    @SerialName("players_online") val playersOnline: Int? = null,
    @SerialName("players_max") val playersMax: Int? = null,
)
