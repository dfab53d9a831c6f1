package com.allavel.launcher.game.model

import kotlinx.serialization.Serializable

/**
 * A Mojang-format `versions/<id>/<id>.json`: a vanilla version or a loader profile that
 * [inheritsFrom] another. Every field but [id] may be absent in a child profile.
 */
@Serializable
data class VersionJson(
    val id: String,
    val inheritsFrom: String? = null,
    val type: String? = null,
    val mainClass: String? = null,
    val minecraftArguments: String? = null,
    val arguments: Arguments? = null,
    val assetIndex: AssetIndexRef? = null,
    val assets: String? = null,
    val downloads: Map<String, DownloadInfo>? = null,
    val javaVersion: JavaVersionRef? = null,
    val libraries: List<Library> = emptyList(),
    val logging: Logging? = null,
    val releaseTime: String? = null,
    val time: String? = null,
    val jar: String? = null,
)
