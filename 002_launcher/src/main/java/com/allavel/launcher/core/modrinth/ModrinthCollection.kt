package com.allavel.launcher.core.modrinth

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Collection Modrinth d'un utilisateur ; [projects] liste les projets qu'elle contient. */
@Serializable
data class ModrinthCollection(
    val id: String,
    val user: String = "",
    val name: String = "",
    val description: String? = null,
    @SerialName("icon_url") val iconUrl: String? = null,
    val status: String = "listed",
    val updated: String? = null,
    val projects: List<String> = emptyList(),
)
