package com.allavel.launcher.core.modrinth

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Modrinth v2 project (`/v2/project/{id|slug}`, `/v2/projects`, `/v2/user/{id}/follows`). Every
 * field except `id` falls back to an empty or `null` default when missing.
 */
@Serializable
data class Project(
    val id: String,
    val slug: String? = null,
    /** `mod`, `modpack`, `resourcepack`, `shader`, `datapack`, ... */
    @SerialName("project_type") val type: String = "mod",
    val title: String = "",
    val description: String = "",
    @SerialName("icon_url") val iconUrl: String? = null,
    val body: String = "",
    @SerialName("source_url") val sourceUrl: String? = null,
    val categories: List<String> = emptyList(),
    @SerialName("additional_categories") val additionalCategories: List<String> = emptyList(),
    @SerialName("client_side") val clientSide: String? = null,
    @SerialName("server_side") val serverSide: String? = null,
    @SerialName("game_versions") val gameVersions: List<String> = emptyList(),
    val loaders: List<String> = emptyList(),
    val downloads: Long = 0,
    val followers: Long = 0,
    val published: String? = null,
    val updated: String? = null,
    val gallery: List<GalleryImage> = emptyList(),
    val license: ProjectLicense? = null,
) {
    /** The API's `project_type`. */
    val projectType: String get() = type
}

/** The licence Modrinth gives for a project: an SPDX id (or `LicenseRef-…`), its name and link. */
@Serializable
data class ProjectLicense(val id: String = "", val name: String = "", val url: String? = null)
