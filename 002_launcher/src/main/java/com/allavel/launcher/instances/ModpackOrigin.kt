package com.allavel.launcher.instances

import com.allavel.launcher.content.ContentProvider
import kotlinx.serialization.Serializable

/**
 * Where a modpack-imported instance came from: the remote project on its
 * [ContentProvider] and the version that was installed.
 */
@Serializable
data class ModpackOrigin(
    val provider: ContentProvider,
    val projectId: String,
    /** The installed version. */
    val versionId: String,
    val versionNumber: String = "",
    val title: String = "",
    val iconUrl: String? = null,
    val installedAt: Long = 0,
)
