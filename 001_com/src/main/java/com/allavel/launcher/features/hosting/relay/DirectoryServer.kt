package com.allavel.launcher.features.hosting.relay

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Запись каталога серверов.
 */
@Serializable
data class DirectoryServer(
    val id: String,
    val title: String,
    val description: String = "",
    val tags: List<String> = emptyList(),
    val language: String? = null,
    @SerialName("pack_code") val packCode: String? = null,
    val edition: String = "java",
    val address: String,
    val region: String = "",
    val online: Boolean = false,
    @SerialName("players_online") val playersOnline: Int = 0,
)
