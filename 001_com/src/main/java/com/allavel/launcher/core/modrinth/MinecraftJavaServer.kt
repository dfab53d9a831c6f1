/*
 * Describes one Java server entry decoded through kotlinx.serialization, nesting content and ping
 * records.
 */
package com.allavel.launcher.core.modrinth

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field is nullable and becomes null when absent from the input.
 */
@Serializable
data class MinecraftJavaServer(
    val address: String? = null,
    val content: ServerContent? = null,
    val ping: ServerPingRecord? = null,
    @SerialName("verified_plays_2w") val verifiedPlays2w: Long? = null,
)
