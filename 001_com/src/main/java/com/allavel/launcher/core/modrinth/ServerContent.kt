package com.allavel.launcher.core.modrinth

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * What a server asks its players to run: a modpack version pin (`kind` = `modpack`) or plain
 * game versions (`kind` = `vanilla`). Every field defaults to null or empty.
 */
@Serializable
data class ServerContent(
    val kind: String? = null,
    @SerialName("project_id") val projectId: String? = null,
    @SerialName("version_id") val versionId: String? = null,
    @SerialName("project_name") val projectName: String? = null,
    @SerialName("project_icon") val projectIcon: String? = null,
    @SerialName("recommended_game_version") val recommendedGameVersion: String? = null,
    @SerialName("supported_game_versions") val supportedGameVersions: List<String> = emptyList(),
) {
    val isModpack: Boolean get() = kind == "modpack"
}
