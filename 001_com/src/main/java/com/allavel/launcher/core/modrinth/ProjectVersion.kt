package com.allavel.launcher.core.modrinth

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Modrinth v2 version (`/v2/version/{id}`, `/v2/project/{id}/version`, hash lookups). Only `id`
 * and `project_id` are required.
 */
@Serializable
data class ProjectVersion(
    val id: String,
    @SerialName("project_id") val projectId: String,
    val name: String = "",
    @SerialName("version_number") val versionNumber: String = "",
    val changelog: String? = null,
    /** `release`, `beta` or `alpha`. */
    @SerialName("version_type") val versionType: String = "release",
    @SerialName("date_published") val datePublished: String = "",
    @SerialName("game_versions") val gameVersions: List<String> = emptyList(),
    val loaders: List<String> = emptyList(),
    val dependencies: List<Dependency> = emptyList(),
    val files: List<VersionFile> = emptyList(),
    val downloads: Long = 0,
) {
    /** The file flagged primary, else the first file; null when the version has none. */
    val primaryFile: VersionFile? get() = files.firstOrNull { it.primary } ?: files.firstOrNull()

    /** `dependency_type` is `required`, `optional`, `incompatible` or `embedded`. */
    @Serializable
    data class Dependency(
        @SerialName("version_id") val versionId: String? = null,
        @SerialName("project_id") val projectId: String? = null,
        @SerialName("file_name") val fileName: String? = null,
        @SerialName("dependency_type") val dependencyType: String = "required",
    )
}
