/*
 * Serializable ping record; each field defaults to null when absent from input.
 */
package com.allavel.launcher.core.modrinth

import kotlinx.serialization.Serializable

@Serializable
data class ServerPingRecord(
    val `when`: String? = null,
    val address: String? = null,
    val data: ServerPingData? = null,
)
