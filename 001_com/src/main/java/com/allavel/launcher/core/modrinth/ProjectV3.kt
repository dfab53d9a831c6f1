package com.allavel.launcher.core.modrinth

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Modrinth v3 project response shape. Every field except `id` is optional and falls
 * back to an empty or `null` default when missing.
 */
@Serializable
data class ProjectV3(
    val id: String,
    val slug: String? = null,
    val name: String = "",
    val summary: String = "",
    val description: String = "",
    val categories: List<String> = emptyList(),
    @SerialName("icon_url") val iconUrl: String? = null,
    /** Web links keyed by type. */
    @SerialName("link_urls") val linkUrls: Map<String, ProjectLink> = emptyMap(),
    val gallery: List<GalleryImage> = emptyList(),
    @SerialName("game_versions") val gameVersions: List<String>? = null,
    val followers: Long = 0,
    val downloads: Long = 0,
    val published: String? = null,
    /** Minecraft-server meta block, `null` when absent. */
    @SerialName("minecraft_server") val server: MinecraftServerMeta? = null,
    /** Minecraft Java-server fields, `null` when absent. */
    @SerialName("minecraft_java_server") val javaServer: MinecraftJavaServer? = null,
)
