package com.allavel.launcher.core.modrinth

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The v3 `minecraft_server` block; every field defaults to null or empty. */
@Serializable
data class MinecraftServerMeta(
    @SerialName("max_players") val maxPlayers: Int? = null,
    val country: String? = null,
    val region: String? = null,
    /** Language codes the server is played in. */
    val languages: List<String> = emptyList(),
)
